/*
 * Produces inflected forms of a first name from suffix rules chosen by its ending. decline routes
 * by Gender: MALE and FEMALE each run one if-else chain, and NOT_DEFINED runs both and merges
 * their results into one sorted list. Each chain starts from the nominative, adds forms that
 * appendSuffixes builds from a stem, and drops duplicates through a HashSet, so the order of a
 * single-gender result is not fixed. Branch order matters because longer endings must be tested
 * before the shorter endings they contain.
 */
package query.aliases.declension;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import query.aliases.Gender;
import query.aliases.api.Declension;

public class FirstNameDeclension implements Declension {

    /**
     * Delimiter for String.join, so base and suffix are concatenated directly.
     */
    private static final String EMPTY = "";

    /**
     * A null gender throws NullPointerException from the switch; every Gender constant has a case,
     * so no default is needed.
     */
    @Override
    public List<String> decline(String nominative, Gender gender) {
        return switch (gender) {
            case MALE -> declineMasculine(nominative);
            case FEMALE -> declineFeminine(nominative);
            case NOT_DEFINED -> declineNeutral(nominative);
        };
    }

    /**
     * The TreeSet removes forms that both chains produce and sorts by natural String order;
     * Stream.toList returns an unmodifiable list.
     */
    private List<String> declineNeutral(String nominative) {
        final Set<String> genderNeutralForms = new TreeSet<>();
        final List<String> masculineForms = declineMasculine(nominative);
        final List<String> feminineForms = declineFeminine(nominative);

        genderNeutralForms.addAll(masculineForms);
        genderNeutralForms.addAll(feminineForms);

        return genderNeutralForms.stream().toList();
    }

    /**
     * Adds the nominative, then applies exactly one branch. The final else catches every other
     * word, including the empty string, which yields a, owi, em and u. A null word throws at the
     * first endsWith call.
     */
    private List<String> declineMasculine(String nominative) {
        final List<String> result = new ArrayList<>();
        result.add(nominative);

        // Must precede the ek check. Maciek gives the stem Maćk, so Maćka, Maćkowi, Maćkiem,
        // Maćku; the ek rule would give the stem Macik instead.
        if (nominative.endsWith("ciek")) {
            String base = nominative.substring(0, nominative.lastIndexOf("ciek")) + "ćk";
            String[] suffixes = new String[]{"a", "owi", "iem", "u"};
            appendSuffixes(result, base, suffixes);
        } else if (nominative.endsWith("ek")) {
            // Drops the e before the final k: Marek gives the stem Mark, so Marka, Markowi,
            // Markiem, Marku.
            String base = nominative.substring(0, nominative.lastIndexOf("ek")) + "k";
            String[] suffixes = new String[]{"a", "owi", "iem", "u"};
            appendSuffixes(result, base, suffixes);
        } else if (nominative.endsWith("k") || nominative.endsWith("g")) {
            String[] suffixes = new String[]{"a", "owi", "iem", "u"};
            appendSuffixes(result, nominative, suffixes);
        } else if (nominative.endsWith("sz") || nominative.endsWith("rz")) {
            String[] suffixes = new String[]{"a", "owi", "em", "u"};
            appendSuffixes(result, nominative, suffixes);
        } else if (nominative.endsWith("p") || nominative.endsWith("b") || nominative.endsWith("f") || nominative.endsWith("w") || nominative.endsWith("m") || nominative.endsWith("s") || nominative.endsWith("z") || nominative.endsWith("n") || nominative.endsWith("anin")) {
            String[] suffixes = new String[]{"a", "owi", "em", "ie"};
            appendSuffixes(result, nominative, suffixes);
        } else if (nominative.endsWith("st")) {
            final String[] suffixes = new String[]{"a", "owi", "em"};
            appendSuffixes(result, nominative, suffixes);
            result.add(nominative.substring(0, nominative.lastIndexOf("st")) + "ście");
        } else if (nominative.endsWith("zd")) {
            final String[] suffixes = new String[]{"a", "owi", "em"};
            appendSuffixes(result, nominative, suffixes);
            result.add(nominative.substring(0, nominative.lastIndexOf("zd")) + "ździe");
        } else if (nominative.endsWith("t")) {
            final String[] suffixes = new String[]{"a", "owi", "em"};
            appendSuffixes(result, nominative, suffixes);
            result.add(nominative.substring(0, nominative.lastIndexOf("t")) + "cie");
        } else if (nominative.endsWith("d")) {
            final String[] suffixes = new String[]{"a", "owi", "em", "zie"};
            appendSuffixes(result, nominative, suffixes);
        } else if (nominative.endsWith("eł")) {
            final String[] suffixes = new String[]{"a", "owi", "em"};
            appendSuffixes(result, nominative.substring(0, nominative.length() - 2) + "ł", suffixes);
            result.add(nominative.substring(0, nominative.lastIndexOf("eł")) + "le");
        } else if (nominative.endsWith("ł")) {
            final String[] suffixes = new String[]{"a", "owi", "em"};
            appendSuffixes(result, nominative, suffixes);
            result.add(nominative.substring(0, nominative.lastIndexOf("ł")) + "le");
        } else if (nominative.endsWith("r")) {
            final String[] suffixes = new String[]{"a", "owi", "em", "ze"};
            appendSuffixes(result, nominative, suffixes);
        } else if (nominative.endsWith("a")) {
            String[] suffixes = new String[]{"y", "e", "ę", "ą", "o", "u"};
            appendSuffixes(result, nominative.substring(0, nominative.lastIndexOf("a")), suffixes);
        } else if (nominative.endsWith("o")) {
            String[] suffixes = new String[]{"a", "owi", "u", "em", "e"};
            appendSuffixes(result, nominative.substring(0, nominative.lastIndexOf("o")), suffixes);
        } else if (nominative.endsWith("y")) {
            String[] suffixes = new String[]{"a", "ym", "emu"};
            appendSuffixes(result, nominative.substring(0, nominative.lastIndexOf("y")), suffixes);
        } else {
            // Words in i keep it and take ego, emu and m, e.g. Antoni gives Antoniego, Antoniemu,
            // Antonim; anything else, e.g. Marcel, takes a, owi, em and u.
            String[] suffixes = nominative.endsWith("i") ? new String[]{"ego", "emu", "m"} : new String[]{"a", "owi", "em", "u"};
            appendSuffixes(result, nominative, suffixes);
        }

        // Removes duplicates, such as a generated form equal to the nominative; HashSet iteration
        // leaves the list order unspecified.
        final Set<String> set = new HashSet<>(result);
        return new ArrayList<>(set);
    }

    /**
     * Built like declineMasculine, but beatrycze keeps only its nominative, and a word that
     * matches no rule takes i, ą and y, e.g. Rut gives Ruti, Rutą, Ruty.
     */
    private List<String> declineFeminine(String nominative) {
        final List<String> result = new ArrayList<>();
        result.add(nominative);

        // Exact, case-sensitive match: Beatrycze with a capital letter falls through to the e rule
        // and gains Beatryczi and Beatryczią.
        if (nominative.equals("beatrycze")) {
            return result;
        }

        // Must precede the general a rule. Alicja gives Alicję, Alicją and, as a cja word, Alicji;
        // Maja gives Maję, Mają and Mai, with the j dropped.
        if (nominative.endsWith("ja")) {
            String base = nominative.substring(0, nominative.lastIndexOf("a"));
            String[] suffixes = new String[]{"ę", "ą"};
            appendSuffixes(result, base, suffixes);
            if (nominative.endsWith("sja") || nominative.endsWith("zja") || nominative.endsWith("cja")) {
                result.add(base + "i");
            } else {
                result.add(nominative.substring(0, nominative.lastIndexOf("ja")) + "i");
            }
        } else if (nominative.endsWith("ia")) {
            String base = nominative.substring(0, nominative.lastIndexOf("a"));
            String[] suffixes = new String[]{"ą", "ę"};
            appendSuffixes(result, base, suffixes);
            if (nominative.endsWith("pia") || nominative.endsWith("bia") || nominative.endsWith("fia") || nominative.endsWith("wia") || nominative.endsWith("mia")) {
                result.add(base + "i");
            } else if (nominative.endsWith("tia") || nominative.endsWith("dia") || nominative.endsWith("ria") || nominative.endsWith("lia") || nominative.endsWith("kia") || nominative.endsWith("gia") || nominative.endsWith("chia")) {
                result.add(base + "i");
            } else if (nominative.endsWith("nia")) {
                result.add(base);
                result.add(base + "i");
            } else {
                result.add(base);
            }
        } else if (nominative.endsWith("ka")) {
            String base = nominative.substring(0, nominative.lastIndexOf("a"));
            String[] suffixes = new String[]{"i", "ę", "ą", "o"};
            appendSuffixes(result, base, suffixes);
            result.add(base.substring(0, base.lastIndexOf("k")) + "ce");
        } else if (nominative.endsWith("ga")) {
            String base = nominative.substring(0, nominative.lastIndexOf("a"));
            String[] suffixes = new String[]{"i", "ę", "ą", "o"};
            appendSuffixes(result, base, suffixes);
            result.add(base.substring(0, base.lastIndexOf("g")) + "dze");
        } else if (nominative.endsWith("cha")) {
            String base = nominative.substring(0, nominative.lastIndexOf("a"));
            String[] suffixes = new String[]{"y", "ę", "ą", "o"};
            appendSuffixes(result, base, suffixes);
            result.add(base.substring(0, base.lastIndexOf("ch")) + "sze");
        } else if (nominative.endsWith("oa") || nominative.endsWith("ua")) {
            String base = nominative.substring(0, nominative.lastIndexOf("a"));
            String[] suffixes = new String[]{"i", "ę", "ą", "o"};
            appendSuffixes(result, base, suffixes);
        } else if (nominative.endsWith("pa") || nominative.endsWith("ba") || nominative.endsWith("fa") || nominative.endsWith("wa") || nominative.endsWith("ma") || nominative.endsWith("sa") || nominative.endsWith("za") || nominative.endsWith("na")) {
            String base = nominative.substring(0, nominative.lastIndexOf("a"));
            String[] suffixes = new String[]{"y", "ę", "ą", "ie", "o"};
            appendSuffixes(result, base, suffixes);
        } else if (nominative.endsWith("sta")) {
            String base = nominative.substring(0, nominative.lastIndexOf("a"));
            String[] suffixes = new String[]{"y", "ę", "ą"};
            appendSuffixes(result, base, suffixes);
            result.add(nominative.substring(0, nominative.lastIndexOf("sta")) + "ście");
        } else if (nominative.endsWith("zda")) {
            String base = nominative.substring(0, nominative.lastIndexOf("a"));
            String[] suffixes = new String[]{"y", "ę", "ą"};
            appendSuffixes(result, base, suffixes);
            result.add(nominative.substring(0, nominative.lastIndexOf("zda")) + "ździe");
        } else if (nominative.endsWith("ta")) {
            String base = nominative.substring(0, nominative.lastIndexOf("a"));
            String[] suffixes = new String[]{"y", "ę", "ą"};
            appendSuffixes(result, base, suffixes);
            result.add(nominative.substring(0, nominative.lastIndexOf("ta")) + "cie");
        } else if (nominative.endsWith("da")) {
            String base = nominative.substring(0, nominative.lastIndexOf("a"));
            String[] suffixes = new String[]{"y", "ę", "ą"};
            appendSuffixes(result, base, suffixes);
            result.add(nominative.substring(0, nominative.lastIndexOf("da")) + "dzie");
        } else if (nominative.endsWith("ła")) {
            String base = nominative.substring(0, nominative.lastIndexOf("a"));
            String[] suffixes = new String[]{"y", "ę", "ą"};
            appendSuffixes(result, base, suffixes);
            result.add(nominative.substring(0, nominative.lastIndexOf("ła")) + "le");
        } else if (nominative.endsWith("j")) {
            final String[] suffixes = new String[]{"ą"};
            appendSuffixes(result, nominative, suffixes);
            result.add(nominative.substring(0, nominative.lastIndexOf("j")) + "i");
        } else if (nominative.endsWith("ra")) {
            String base = nominative.substring(0, nominative.lastIndexOf("a"));
            String[] suffixes = new String[]{"ze", "ę", "ą", "o", "y"};
            appendSuffixes(result, base, suffixes);
        } else if (nominative.endsWith("a")) {
            String base = nominative.substring(0, nominative.lastIndexOf("a"));
            String[] suffixes = new String[]{"i", "e", "ę", "ą", "o", "y"};
            appendSuffixes(result, base, suffixes);
        } else if (nominative.endsWith("ki") || nominative.endsWith("gi")) {
            String base = nominative.substring(0, nominative.lastIndexOf("i"));
            String[] suffixes = new String[]{"i", "e", "ę", "ą", "o"};
            appendSuffixes(result, base, suffixes);
        } else if (nominative.endsWith("ci") || nominative.endsWith("dzi") || nominative.endsWith("czi") || nominative.endsWith("dżi") || nominative.endsWith("szi") || nominative.endsWith("rzi") || nominative.endsWith("żi")) {
            String base = nominative.substring(0, nominative.lastIndexOf("i"));
            String[] suffixes = new String[]{"y", "ę", "ą", "u"};
            appendSuffixes(result, base, suffixes);
        } else if (nominative.endsWith("c") || nominative.endsWith("dz") || nominative.endsWith("cz") || nominative.endsWith("dż") || nominative.endsWith("sz") || nominative.endsWith("rz") || nominative.endsWith("ż")) {
            final String[] suffixes = new String[]{"y", "ą"};
            appendSuffixes(result, nominative, suffixes);
        } else if (nominative.endsWith("k") || nominative.endsWith("g")) {
            final String[] suffixes = new String[]{"i", "ą"};
            appendSuffixes(result, nominative, suffixes);
        } else if (nominative.endsWith("e")) {
            String base = nominative.substring(0, nominative.lastIndexOf("e"));
            String[] suffixes = new String[]{"i", "ią"};
            appendSuffixes(result, base, suffixes);
        } else if (nominative.endsWith("i")) {
            String base = nominative.substring(0, nominative.lastIndexOf("i"));
            String[] suffixes = new String[]{"ii", "ią"};
            appendSuffixes(result, base, suffixes);
        } else {
            final String[] suffixes = new String[]{"i", "ą", "y"};
            appendSuffixes(result, nominative, suffixes);
        }

        final Set<String> set = new HashSet<>(result);
        return new ArrayList<>(set);
    }

    /**
     * Adds base plus each suffix to result, in the order of the array.
     */
    private static void appendSuffixes(List<String> result, String base, String[] suffixes) {
        for (String suffix : suffixes) {
            result.add(String.join(EMPTY, base, suffix));
        }
    }
}
