package ai.torlavio.solutions.torlavio.sweeper.entity;

import ai.torlavio.solutions.commons.mapper.data.category.DocumentTemplateAnonymization;
import ai.torlavio.solutions.commons.mapper.data.category.MaskSheetAnonymization;
import ai.torlavio.solutions.commons.scanner.settings.general.PiType;
import ai.torlavio.solutions.torlavio.sweeper.entity.template.TemplateField;

/**
 * One box laid on the page, together with the hit group it belongs to.
 */
public sealed interface LaidBox permits LaidBox.SheetRectangle, LaidBox.TemplateRegion {
    /**
     * The box itself; its origin and state travel with it into whatever group() builds.
     */
    BoxAnnotation box();

    /** A builder for the hit group this box belongs to. */
    HitGroup.HitGroupBuilder group();

    /** One rectangle of a mask sheet, grouped by the sheet's name. */
    record SheetRectangle(BoxAnnotation box, String groupName, PiType declaredType,
                          String rectId) implements LaidBox {

        /** A rectangle whose group is named after its mask sheet. */
        public static SheetRectangle ofSheet(BoxAnnotation box, String sheetName,
                                             PiType declaredType, String rectId) {
            // The group name comes from the sheet name, so every rectangle of one sheet joins the
            // same group.
            return new SheetRectangle(box, DocumentEntity.maskSheetGroupName(sheetName),
                    declaredType, rectId);
        }

        @Override
        public HitGroup.HitGroupBuilder group() {
            // A fresh builder on every call, so callers may finish or change it without touching
            // other boxes.
            return HitGroup.builder()
                    .name(groupName)
                    .type(declaredType == null ? PiType.WORD : declaredType)
                    .category(new MaskSheetAnonymization())
                    .maskRectId(rectId);
        }
    }

    /** One region a document template covers, named for the field it fills. */
    record TemplateRegion(BoxAnnotation box, String fieldName, TemplateField field) implements LaidBox {

        /** A template box with no text, laid at the given bounds of a page. */
        public static TemplateRegion laidAt(int page, BoxBounds bounds, BoxState state,
                                            String fieldName, TemplateField field) {
            // Template boxes carry empty text, since the template fixes only where the region
            // lies.
            return new TemplateRegion(
                    new BoxAnnotation("", page, bounds, BoxOrigin.TEMPLATE, state),
                    fieldName, field);
        }

        @Override
        public HitGroup.HitGroupBuilder group() {
            // Every template region is typed as a word and keeps its field so the fill can be
            // traced back.
            return HitGroup.builder()
                    .name(fieldName)
                    .type(PiType.WORD)
                    .category(new DocumentTemplateAnonymization())
                    .templateField(field);
        }
    }
}
