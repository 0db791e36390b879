/*
 * Turns a Spring Data Page into a flat record for responses, copying its content, page counters
 * and sort orders. It also carries the applied filters and the FilterConfig that allowed them. The
 * of factories delegate to the deprecated constructors.
 */
package ai.fenvavio.api.commons.response;

import ai.fenvavio.api.commons.config.FilterConfig;
import ai.fenvavio.api.commons.filter.ParsedFilter;

import java.util.Collections;
import java.util.List;

import org.springframework.data.domain.Page;

/**
 * Example: size 20 with 45 total elements gives totalPages 3. The zero-based last page, pageNumber
 * 2, has numberOfElements 5 and last true.
 */
public record PageResponse<T>(
    List<T> content,
    Integer pageSize,
    Integer pageNumber,
    Integer numberOfElements,
    Boolean first,
    Boolean last,
    Boolean empty,
    Long totalElements,
    Integer totalPages,
    List<SortOrder> sort,
    List<ParsedFilter> filters,
    FilterConfig filterConfig) {

  @Deprecated
  public PageResponse(Page<T> page, FilterConfig filterConfig, List<ParsedFilter> filters) {
    this(
        page.getContent(),
        page.getSize(),
        page.getNumber(),
        page.getNumberOfElements(),
        page.isFirst(),
        page.isLast(),
        page.isEmpty(),
        page.getTotalElements(),
        page.getTotalPages(),
        page.getSort().stream()
            .map(order -> new SortOrder(order.getProperty(), order.getDirection()))
            .toList(),
        filters,
        filterConfig);
  }

  @Deprecated
  public PageResponse(Page<T> page) {
    // Without filter data, the filters field gets an empty list and filterConfig gets an empty
    // FilterConfig, never null.
    this(
        page.getContent(),
        page.getSize(),
        page.getNumber(),
        page.getNumberOfElements(),
        page.isFirst(),
        page.isLast(),
        page.isEmpty(),
        page.getTotalElements(),
        page.getTotalPages(),
        page.getSort().stream()
            .map(order -> new SortOrder(order.getProperty(), order.getDirection()))
            .toList(),
        Collections.emptyList(),
        new FilterConfig());
  }

  public static <T> PageResponse<T> of(
      Page<T> page, FilterConfig filterConfig, List<ParsedFilter> filters) {
    return new PageResponse<>(page, filterConfig, filters);
  }

  public static <T> PageResponse<T> of(Page<T> page) {
    return new PageResponse<>(page);
  }
}
