/*
 * Produces inflected forms of a last name with the same decline, neutral merge and appendSuffixes
 * structure as the first-name rules, but with its own ending chains. The masculine chain gives
 * adjective-style endings to words in i, y and e. The feminine chain inflects only words ending in
 * a and returns any other word alone. Feminine words in a go through two chains, an
 * adjective-ending pass and a noun-ending pass, and their overlapping forms collapse in a HashSet.
 */
package query.aliases.declension;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import query.aliases.Gender;
import query.aliases.api.Declension;

public class LastNameDeclension implements Declension {

    private static final String EMPTY = "";

    /**
     * A null gender throws NullPointerException; each of the three Gender constants has a case.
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
     * Sorted union of both genders' forms without duplicates, returned as an unmodifiable list.
     */
    private List<String> declineNeutral(String nominative) {
        final Set<String> genderNeutralForms = new TreeSet<>();
        final List<String> masculineForms = declineMasculine(nominative);
        final List<String> feminineForms = declineFeminine(nominative);

        genderNeutralForms.addAll(masculineForms);
        genderNeutralForms.addAll(feminineForms);

        return genderNeutralForms.stream().toList();
    }

    private List<String> declineMasculine(String nominative) {
        final List<String> result = new ArrayList<>();
        result.add(nominative);

        // Unlike the first-name rules, a k word keeps its e: Nowak gives Nowaka, Nowakowi,
        // Nowakiem, Nowaku.
        if (nominative.endsWith("k") || nominative.endsWith("g")) {
            String[] suffixes = new String[]{"a", "owi", "iem", "u"};
            appendSuffixes(result, nominative, suffixes);
        } else if (nominative.endsWith("cz")) {
            String[] suffixes = new String[]{"a", "owi", "em"};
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
        } else if (nominative.endsWith("ł")) {
            final String[] suffixes = new String[]{"a", "owi", "em"};
            appendSuffixes(result, nominative, suffixes);
            result.add(nominative.substring(0, nominative.lastIndexOf("ł")) + "le");
        } else if (nominative.endsWith("r")) {
            final String[] suffixes = new String[]{"a", "owi", "em", "ze"};
            appendSuffixes(result, nominative, suffixes);
        } else if (nominative.endsWith("la")) {
            String base = nominative.substring(0, nominative.lastIndexOf("a"));
            String[] suffixes = new String[]{"i", "ę", "ą"};
            appendSuffixes(result, base, suffixes);
        } else if (nominative.endsWith("a")) {
            String base = nominative.substring(0, nominative.lastIndexOf("a"));
            String[] suffixes = new String[]{"y", "e", "ę", "ą", "o", "u"};
            appendSuffixes(result, base, suffixes);
        } else if (nominative.endsWith("o")) {
            String base = nominative.substring(0, nominative.lastIndexOf("o"));
            String[] suffixes = new String[]{"a", "owi", "u", "em", "e"};
            appendSuffixes(result, base, suffixes);
        } else if (nominative.endsWith("ie")) {
            String base = nominative.substring(0, nominative.lastIndexOf("e"));
            String[] suffixes = new String[]{"ego", "emu", "e", "em"};
            appendSuffixes(result, base, suffixes);
        } else if (nominative.endsWith("e")) {
            String base = nominative.substring(0, nominative.lastIndexOf("e"));
            String[] suffixes = new String[]{"ego", "emu", "e", "ym"};
            appendSuffixes(result, base, suffixes);
        } else if (nominative.endsWith("y")) {
            String base = nominative.substring(0, nominative.lastIndexOf("y"));
            String[] suffixes = new String[]{"ego", "emu", "ym"};
            appendSuffixes(result, base, suffixes);
        } else if (nominative.endsWith("i")) {
            String[] suffixes = new String[]{"ego", "emu", "m"};
            appendSuffixes(result, nominative, suffixes);
        } else if (nominative.endsWith("eń")) {
            String base = nominative.substring(0, nominative.lastIndexOf("eń"));
            String[] suffixes = new String[]{"nia", "niowi", "niem", "niu"};
            appendSuffixes(result, base, suffixes);
        } else if (nominative.endsWith("eć")) {
            String base = nominative.substring(0, nominative.lastIndexOf("eć"));
            String[] suffixes = new String[]{"cia", "ciowi", "ciem", "ciu"};
            appendSuffixes(result, base, suffixes);
        } else if (nominative.endsWith("zec")) {
            String base = nominative.substring(0, nominative.lastIndexOf("zec"));
            String[] suffixes = new String[]{"ca", "cowi", "cem", "cu"};
            appendSuffixes(result, base, suffixes);
        } else if (nominative.endsWith("ń")) {
            String base = nominative.substring(0, nominative.lastIndexOf("ń"));
            String[] suffixes = new String[]{"nia", "niowi", "niem", "niu"};
            appendSuffixes(result, base, suffixes);
        } else {
            final String[] suffixes = new String[]{"a", "owi", "em", "u"};
            appendSuffixes(result, nominative, suffixes);
        }

        final Set<String> set = new HashSet<>(result);
        return new ArrayList<>(set);
    }

    /**
     * A word not ending in a comes back as just its nominative, e.g. Nowak stays Nowak.
     */
    private List<String> declineFeminine(String nominative) {
        final List<String> result = new ArrayList<>();
        result.add(nominative);

        // First pass: every a word reaches one of these four branches, because the last test
        // always holds inside this block, and gets the stem plus iej, ią and ą. Kowalska gives
        // Kowalskiej, Kowalskią, Kowalską.
        if (nominative.endsWith("a")) {
            if (nominative.endsWith("dzka")) {
                String base = nominative.substring(0, nominative.lastIndexOf("dzka")) + "dzk";
                String[] suffixes = new String[]{"iej", "ią", "ą"};
                appendSuffixes(result, base, suffixes);
            } else if (nominative.endsWith("cka")) {
                String base = nominative.substring(0, nominative.lastIndexOf("cka")) + "ck";
                String[] suffixes = new String[]{"iej", "ią", "ą"};
                appendSuffixes(result, base, suffixes);
            } else if (nominative.endsWith("ska")) {
                String base = nominative.substring(0, nominative.lastIndexOf("ska")) + "sk";
                String[] suffixes = new String[]{"iej", "ią", "ą"};
                appendSuffixes(result, base, suffixes);
            } else if (nominative.endsWith("a")) {
                String base = nominative.substring(0, nominative.lastIndexOf("a"));
                String[] suffixes = new String[]{"iej", "ią", "ą"};
                appendSuffixes(result, base, suffixes);
            }

            // "ewa"/"owa" names get only "ej" and "ą" in this pass, beyond the adjective forms
            // already added.
            if (nominative.endsWith("ewa") || nominative.endsWith("owa")) {
                // Nowakowa gets Nowakowej here; Nowakową repeats a form from the first pass, so
                // the result has five forms together with Nowakowiej and Nowakowią.
                String base = nominative.substring(0, nominative.lastIndexOf("a"));
                String[] suffixes = new String[]{"ej", "ą"};
                appendSuffixes(result, base, suffixes);
            } else if (nominative.endsWith("ja")) {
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
            } else if (nominative.endsWith("dzka") || nominative.endsWith("cka") || nominative.endsWith("ska")) {
                String base = nominative.substring(0, nominative.lastIndexOf("a"));
                String[] suffixes = new String[]{"iej", "ią", "ą"};
                appendSuffixes(result, base, suffixes);
            } else if (nominative.endsWith("ka")) {
                String base = nominative.substring(0, nominative.lastIndexOf("a"));
                String[] suffixes = new String[]{"i", "e", "ę", "ą", "o"};
                appendSuffixes(result, base, suffixes);
            } else {
                String base = nominative.substring(0, nominative.lastIndexOf("a"));
                String[] suffixes = new String[]{"e", "ę", "ą", "o", "y"};
                appendSuffixes(result, base, suffixes);
            }
        }

        // Forms that both passes produce collapse here; the list order follows HashSet iteration.
        final Set<String> set = new HashSet<>(result);
        return new ArrayList<>(set);
    }

    /**
     * Each suffix is joined to base and added to result in the order of the array.
     */
    private static void appendSuffixes(List<String> result, String base, String[] suffixes) {
        for (String suffix : suffixes) {
            result.add(String.join(EMPTY, base, suffix));
        }
    }
}
