package com.torlavio.filescanner.ocr;

/**
 * A labelled position, taken either from a template page or from text. The one of page and text
 * that does not apply is left null.
 */
record TemplateAnchor(String label, double x, double y, DocumentTemplatePage page, String text) {

  /** An anchor at the given y, with the page's label and x. */
  static TemplateAnchor of(DocumentTemplatePage page, double y) {
    // Leaves text null, as the page stands for the source.
    return new TemplateAnchor(page.templateCode(), page.confidence(), y, page, null);
  }

  static TemplateAnchor of(String label, double x, double y, String text) {
    // Leaves page null, as the text stands for the source.
    return new TemplateAnchor(label, x, y, null, text);
  }
}
