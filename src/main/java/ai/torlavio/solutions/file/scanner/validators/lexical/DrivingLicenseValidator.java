/*
 * Recognises 13-character strings holding eleven digits, with the same separator (dot, colon, dash
 * or slash) at indexes 5 and 8, whose last four digits form a code listed in knownCodes. refine
 * marks the token's profile with the DRIVING_LICENSE category when isValid accepts its text, and
 * returns the same token either way. isValid checks shape before the code lookup so the lookup can
 * index the string safely. The lookup set is static, built lazily on first use and shared by all
 * instances.
 */
package ai.torlavio.solutions.file.scanner.validators.lexical;

import ai.torlavio.solutions.file.scanner.seperate.WordToken;
import ai.torlavio.solutions.file.scanner.validators.Validator;
import ai.torlavio.solutions.file.scanner.validators.ValidatorType;

import com.torlavio.ai.bnmodels.word.WordCategory;
import com.torlavio.cerber.dictionary.WordDictionary;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class DrivingLicenseValidator implements Validator {

    private static final ValidatorType TYPE = ValidatorType.DRIVING_LICENSE;

    /**
     * Filled from knownCodes by hasKnownIssuer on first use, then shared by every instance.
     */
    private static Set<Integer> set;

    @Override
    public ValidatorType getType() {
        return TYPE;
    }

    @Override
    public WordToken refine(WordToken candidate, WordDictionary dictionary) {

        // Throws on a null candidate or null text, since isValid calls isEmpty directly.
        if (isValid(candidate.getText())) {
            candidate.getProfile().setCategoryPresent(WordCategory.DRIVING_LICENSE, true);
            return candidate;
        }

        return candidate;
    }

    /**
     * Throws for an index outside the list; there is no null handling for the token or its text.
     */
    public boolean isValidAt(List<WordToken> list, int index) {
        return isValid(list.get(index).getText());
    }

    @Override
    public boolean isValid(String input) {

        // A null input throws here; an empty one is rejected before any character is indexed.
        if (input.isEmpty()){
            return false;
        }

        if (hasValidShape(input)){
            return hasKnownIssuer(input);
        }

        return false;
    }

    /**
     * Example: "12345/67/0401" has length 13 and strips to "12345670401", eleven numeric
     * characters, so it passes. Exactly two separator characters may appear, but their positions
     * are only checked later.
     */
    private static boolean hasValidShape(String input) {

        String inputCopy = input.replaceAll("[.:/-]", "");

        return (input.length() == 13 && inputCopy.length() == 11 &&
                StringUtils.isNumeric(inputCopy));
    }

    private static boolean hasKnownIssuer(String input) {
        char sep1 = input.charAt(5);
        char sep2 = input.charAt(8);

        // Subtracting 48 ('0') turns each digit character into its value; "0401" gives 401, so
        // leading zeros don't matter.
        int code = (input.charAt(9) - 48) * 1000 +
                (input.charAt(10) - 48) * 100 +
                (input.charAt(11) - 48) * 10 +
                (input.charAt(12) - 48);

        // Rebuilt if missing or empty, so the first call after class load pays for filling it.
        if (set == null || set.isEmpty()){
            set = new HashSet<>();
            set.addAll(Arrays.asList(knownCodes));
        }

        // Both separators must be the same allowed character: "12345.67/0401" fails here even
        // though its code is listed.
        return sep1 == sep2 && (sep1 == '.' || sep1 == ':' || sep1 == '-' || sep1 == '/') &&
                set.contains(code);

    }

    /**
     * Codes accepted for the last four digits, compared as ints, so a written "0401" matches 401.
     */
    private static final Integer[] knownCodes = { 401,2001,2802,3201,1401,1802,2801,661,402,2003,2201,403,2601,2414,1601,601,201,602,1202,1201,1001,2002,2462,2461,2402,2401,2061,461,1021,3001,404,3202,2203,603,3002,662,2202,2463,1402,1203,2404,2464,2403,3203,2803,1204,202,1803,2465,2804,2805,2861,405,1404,204,406,2004,3005,801,1602,3205,2806,1405,3204,3206,1205,462,203,3004,861,1406,1403,2405,3003,2466,2262,2261,2818,2005,604,2807,407,605,205,206,3006,1804,261,2602,2467,1805,2468,2603,2006,207,1861,3207,3209,3008,802,2808,606,1806,1407,2206,1605,2207,1604,3208,1002,3011,2605,1807,3012,3007,607,3009,3261,2406,3061,1603,3062,2205,208,3010,2604,2661,1206,2469,1261,1409,2809,212,1809,3013,209,2208,408,210,1808,608,3063,2407,262,609,1408,1207,211,663,1821,1410,1004,2007,1003,610,1810,1005,2062,1006,611,1061,3218,3014,2008,409,213,2810,1411,803,1208,2470,1413,3210,2209,2409,1209,1811,2408,1412,2811,2210,2812,1606,1812,410,3015,1414,1262,804,1607,1211,1210,2813,2606,612,3016,1461,3018,1416,1007,1415,2815,1608,215,2814,214,1417,1432,2607,1661,1212,1609,3017,2862,1213,613,1011,3212,1423,2608,1214,1813,2816,1422,1424,1862,1009,1814,2471,216,1062,3020,3211,2204,1610,1010,2211,1419,614,1420,3019,1008,1418,1462,2410,1421,3021,3064,412,411,616,615,1013,1815,3022,2412,1012,2472,1425,2411,2473,1863,1816,1463,2009,2012,807,413,1015,3213,2264,1430,806,2010,805,1819,1063,217,3215,1427,2817,2063,1426,1429,3023,2011,1817,2212,2612,1215,2474,1428,1464,2610,3024,1611,2609,2611,2263,1014,2213,1818,3214,2475,3262,2216,2476,3216,808,3025,3263,218,3026,617,414,219,416,1864,1820,415,618,220,2214,3027,1016,1263,2413,1216,463,2477,1801,417,619,3217,1018,2613,221,222,2013,1218,2215,2415,1434,264,1465,812,2819,1433,1435,3029,3028,418,1017,3030,1219,464,223,500,9977,1436,226,2014,3031,1019,224,664,1217,809,620,225,2416,862,1020,2478,1437,419,1438,810,2479,811,2417 };

}
