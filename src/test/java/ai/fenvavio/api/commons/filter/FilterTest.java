/*
 * Checks that Filter.parse turns "field operator value" strings into ParsedFilter records only for
 * fields the config knows and operators their type allows, dropping the rest. It also checks that
 * FilterConfig reports the required fields.
 */
package ai.fenvavio.api.commons.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.fenvavio.api.commons.config.FilterConfig;
import ai.fenvavio.api.commons.filter.definition.OptionalFilterDefinition;
import ai.fenvavio.api.commons.filter.definition.RequiredFilterDefinition;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class FilterTest {

    /**
     * One required TEXT field and two optional ones. The tests rely on TEXT taking *=, ^=, $= and
     * =, NUMBER taking >= and <, and DATE taking <= but not =.
     */
    private final FilterConfig config = new FilterConfig(Set.of(
            new RequiredFilterDefinition("name", Filter.TEXT),
            new OptionalFilterDefinition("size", Filter.NUMBER),
            new OptionalFilterDefinition("created", Filter.DATE)));

    @Test
    void parsesEachOperatorAllowedForTheField() {
        // Results keep the input order. "size>=10" must give >= with "10", not > with "=10", and
        // "name=" gives EQUAL with an empty value.
        List<ParsedFilter> parsed = Filter.parse(
                List.of("name*=jo", "name^=A", "name$=s", "name=", "size>=10", "size<3", "created<=2024-01-01"),
                config.getFilters());
        assertEquals(List.of(
                new ParsedFilter("name", FilteringOperator.LIKE, "jo"),
                new ParsedFilter("name", FilteringOperator.STARTS_WITH, "A"),
                new ParsedFilter("name", FilteringOperator.ENDS_WITH, "s"),
                new ParsedFilter("name", FilteringOperator.EQUAL, ""),
                new ParsedFilter("size", FilteringOperator.GREATER_THAN_OR_EQUAL, "10"),
                new ParsedFilter("size", FilteringOperator.LESS_THAN, "3"),
                new ParsedFilter("created", FilteringOperator.LESS_THAN_OR_EQUAL, "2024-01-01")), parsed);
        assertEquals(List.of("name"), config.getRequiredFields());
    }

    @Test
    void dropsUnknownFieldsOperatorsNotAllowedAndMalformedInput() {
        Map<String, Filter> filters = config.getFilters();
        // An unknown field, = on a DATE field, > on a TEXT field and text with no operator each
        // yield an empty list rather than an exception.
        assertTrue(Filter.parse("colour=red", filters).isEmpty());
        assertTrue(Filter.parse("created=2024-01-01", filters).isEmpty());
        assertTrue(Filter.parse("name>x", filters).isEmpty());
        assertTrue(Filter.parse("no operator here", filters).isEmpty());
    }

    @Test
    void countsARequiredFieldDefinedTwiceOnce() {
        // Two equal definitions go into a set, and the required list must name the field once
        // either way.
        FilterConfig twice = new FilterConfig(new HashSet<>(List.of(
                new RequiredFilterDefinition("status", Filter.TEXT), new RequiredFilterDefinition("status", Filter.TEXT))));
        assertEquals(List.of("status"), twice.getRequiredFields());
    }
}
