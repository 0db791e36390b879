package com.torlavio.filescanner.ocr;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.UnaryOperator;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

/**
 * The class model of one document type, read-only at run time.
 * <p>
 * The model is a text file of tab-separated, directive-first rows. Every row is
 * validated as it is read: a row of the wrong shape, an unparsable number, or
 * a row naming a form the rest of the model never declared makes the whole
 * model unreadable.
 */
@Slf4j
public final class OcrTypeModel {

   /**
    * The key under which {@link #classProbabilities} reports the chance that a
    * page belongs to no known class.
    */
   public static final String UNKNOWN_CODE = "UNKNOWN";

   /**
    * The lowest THRESHOLD a model may declare.
    */
   public static final double MIN_THRESHOLD = 0.5;

   /**
    * The directives the model file may hold, with the field count of a row
    * carrying each. A row too short or too long makes the file unreadable
    * instead of being skipped.
    */
   private static final Map<String, Integer> DIRECTIVE_ARITY = Map.ofEntries(Map.entry("CODE", 2),
         Map.entry("NAME", 2),
         Map.entry("VERSION", 2),
         Map.entry("THRESHOLD", 2),
         Map.entry("FIELDNAME", 3),
         Map.entry("SLOT", 2),
         Map.entry("FORMWORDS", 2),
         Map.entry("TEMPLATE", 6),
         Map.entry("ANCHOR", 5),
         Map.entry("CUESET", 6),
         Map.entry("CUE", 4),
         Map.entry("CLASS", 6),
         Map.entry("FILL", 5),
         Map.entry("FIELDNUM", 4),
         Map.entry("FIELDPOS", 5),
         Map.entry("REDACT", 6),
         Map.entry("MARGINAL", 3),
         Map.entry("UNKNOWNPRIOR", 2),
         Map.entry("GEOMETRY", 3));

   /**
    * The largest magnitude of a template's match score and of its geometry
    * term. Kept small so an untaught position cannot erase a real class result.
    */
   public static final double MARGINAL_CLAMP = 3;
   /**
    * The largest magnitude a single fill table may add to a class's log score.
    */
   public static final double CLAMP_LIMIT = 6;

   /**
    * The largest bit cue result. A cue set can only contribute a small
    * geometrical bonus; it must not turn geometry into a winner-take-all field
    * for the template.
    */
   public static final double EVIDENCE_CLAMP = 6;

   private final Header header;

   /**
    * The anchor vocabulary in declaration order.
    */
   @Getter
   private final List<String> slots;

   /** The whole-page words. */
   @Getter
   private final Set<String> formWords;

   @Getter
   private final List<ClassRule> classes;
   @Getter
   private final Map<String, TemplateInfo> templates;
   /**
    * Form name -> (marginal code -> smoothed share): how the marginal code reads
    * each form's fill.
    */
   private final Map<String, FillTable> fills;
   @Getter
   private final Map<String, CueSetStatistics> cueSets;
   /**
    * Template name -> marginal code, from the MARGINAL rows.
    */
   private final Map<String, String> marginalCodes;
   /**
    * The redaction fields of each template, from the REDACT rows.
    */
   private final Map<String, List<OcrRedactionField>> redactions;
   /** Trained placements: template name -> field name -> center [x0,y0]. */
   private final Map<String, Map<String, double[]>> anchors;
   /** Trained occurrence counts: template -> field name -> count. */
   private final Map<String, Map<String, Integer>> fieldNumbers;
   @Getter
   private final double geometryMin;
   @Getter
   private final double geometryScale;
   private final double unknownPrior;

   private OcrTypeModel(Header header,
         List<String> slots,
         Set<String> formWords,
         List<ClassRule> classes,
         Map<String, TemplateInfo> templates,
         Map<String, FillTable> fills,
         Map<String, CueSetStatistics> cueSets,
         Map<String, String> marginalCodes,
         Map<String, List<OcrRedactionField>> redactions,
         Map<String, Map<String, double[]>> anchors,
         Map<String, Map<String, Integer>> fieldNumbers,
         double geometryMin,
         double geometryScale,
         double unknownPrior) {
      this.header = header;
      // Every collection is copied, and the nested maps are wrapped unmodifiable, so the model
      // cannot be changed after it is built. The double[] arrays are shared; getAnchor returns
      // clones of them.
      this.slots = List.copyOf(slots);
      this.formWords = Set.copyOf(formWords);
      this.marginalCodes = Collections.unmodifiableMap(new LinkedHashMap<>(marginalCodes));
      Map<String, List<OcrRedactionField>> byTemplate = new LinkedHashMap<>();
      redactions.forEach((template, fields) -> byTemplate.put(template, List.copyOf(fields)));
      this.redactions = Collections.unmodifiableMap(byTemplate);
      Map<String, Map<String, double[]>> copiedAnchors = new LinkedHashMap<>();
      anchors.forEach((f, m) -> copiedAnchors.put(f, Collections.unmodifiableMap(new LinkedHashMap<>(m))));
      this.anchors = Collections.unmodifiableMap(copiedAnchors);
      Map<String, Map<String, Integer>> copiedNumbers = new LinkedHashMap<>();
      fieldNumbers.forEach((f, m) -> copiedNumbers.put(f, Collections.unmodifiableMap(new LinkedHashMap<>(m))));
      this.fieldNumbers = Collections.unmodifiableMap(copiedNumbers);
      this.classes = List.copyOf(classes);
      this.templates = Collections.unmodifiableMap(new LinkedHashMap<>(templates));
      this.fills = Collections.unmodifiableMap(new LinkedHashMap<>(fills));
      this.cueSets = Collections.unmodifiableMap(new LinkedHashMap<>(cueSets));
      this.geometryMin = geometryMin;
      this.geometryScale = geometryScale;
      this.unknownPrior = unknownPrior;
   }

   /**
    * True when the model declares no class or no template, so no class can be
    * chosen from it.
    */
   public boolean isIncomplete() {
      return classes.isEmpty() || templates.isEmpty();
   }

   /**
    * @return The form code declared by the model.
    */
   public String getCode() {
      return header.code();
   }

   /**
    * @return The confidence threshold declared by the model.
    */
   public double getThreshold() {
      return header.threshold();
   }

   /**
    * The template definition the model describes: its header and every field
    * its templates declare, each with its FIELDNAME.
    *
    * @throws IllegalStateException the model does not describe its template.
    */
   public TemplateDefinition toDefinition() {
      List<String> problems = validate();
      if (!problems.isEmpty()) {
         throw new IllegalStateException("The model does not describe its template: " + String.join("; ", problems));
      }
      List<TemplateDefinition.FieldDefinition> fields = fieldNames().stream()
            .map(field -> new TemplateDefinition.FieldDefinition(field, header.marginals().get(field)))
            .toList();
      return new TemplateDefinition(header.code(), header.name(), header.version(), header.threshold(), fields);
   }

   private List<String> fieldNames() {
      return redactions.values().stream().flatMap(List::stream).map(OcrRedactionField::field).distinct().toList();
   }

   private List<String> validate() {
      List<String> problems = new ArrayList<>();
      // Each problem is collected instead of thrown, so one message lists them all.
      if (isBlank(header.code())) {
         problems.add("no CODE");
      }
      if (isBlank(header.name())) {
         problems.add("no NAME");
      }
      if (isBlank(header.version())) {
         problems.add("no VERSION");
      } else if (parseVersion(header.version()) < 1) {
         problems.add("VERSION " + header.version() + " is not a whole number from 1");
      }
      Double threshold = header.threshold();
      if (threshold == null) {
         problems.add("no THRESHOLD");
      } else if (!(threshold >= MIN_THRESHOLD) || !(threshold <= 1.0)) {
         problems.add("THRESHOLD " + threshold + " is not between " + MIN_THRESHOLD + " and 1");
      }
      List<String> declared = fieldNames();
      if (declared.isEmpty()) {
         problems.add("no form declares a field");
      }
      // Every field named by a REDACT row needs a non-blank FIELDNAME row, and every FIELDNAME row
      // must name such a field.
      declared.stream()
            .filter(name -> isBlank(header.marginals().get(name)))
            .forEach(name -> problems.add("no FIELDNAME for " + name));
      header.marginals()
            .keySet()
            .stream()
            .filter(name -> !declared.contains(name))
            .forEach(name -> problems.add("a FIELDNAME for " + name + ", which no form declares"));
      return problems;
   }

   private static boolean isBlank(String value) {
      return value == null || value.isBlank();
   }

   /**
    * @return The version as an integer, or zero when the model does not carry a
    *       whole number of up to nine digits.
    */
   public int getVersion() {
      return parseVersion(header.version());
   }

   private static int parseVersion(String version) {
      // Up to nine digits always fits in an int, so parseInt cannot overflow here.
      if (version == null || !version.matches("[0-9]{1,9}")) {
         return 0;
      }
      return Integer.parseInt(version);
   }

   /**
    * The template's redaction fields in file order; empty for a template with
    * none.
    */
   public List<OcrRedactionField> getRedactions(String template) {
      return redactions.getOrDefault(template, List.of());
   }

   /**
    * @return a copy of the {x0, y0} placement trained for a template and field,
    *       or null when the (template, field) pair never appeared in a trained page.
    */
   public double[] getAnchor(String template, String field) {
      double[] coordinates = anchors.getOrDefault(template, Map.of()).get(field);
      // The clone keeps callers from changing the stored placement.
      return coordinates == null ? null : coordinates.clone();
   }

   /**
    * @return The trained occurrence count for the (template, field) pair.
    */
   public int getFillCount(String template, String field) {
      return fieldNumbers.getOrDefault(template, Map.of()).getOrDefault(field, 0);
   }

   /** The names of the templates that declare redaction fields. */
   public List<String> getTemplateNames() {
      return new ArrayList<>(redactions.keySet());
   }

   /**
    * Find a cue set by name when the model was trained with that cue space.
    *
    * @param name The exact cue-set name recorded in the model, or null.
    * @return The retained evidence, or null when the model lacks it.
    */
   public CueSetStatistics getCueSet(String name) {
      return cueSets.get(name);
   }

   /**
    * The anchor words of every template.
    */
   public List<String> getAnchorNames() {
      List<String> names = new ArrayList<>();
      templates.values().forEach(t -> names.addAll(t.anchors().keySet()));
      return names;
   }

   public List<String> getFillNames() {
      return new ArrayList<>(fills.keySet());
   }

   /**
    * Rank the classes for one page.
    *
    * @param templateMatches What the detector saw of each printed form, keyed by
    *                        template name.
    * @param fillCounts      The marginal reads per form name; an absent entry is
    *                        a vote that was not cast.
    * @return The probability of every class. Keys: each class code plus
    * {@value #UNKNOWN_CODE}. Sums to 1.
    */
   public Map<String, Double> classProbabilities(Map<String, TemplateMatch> templateMatches,
      Map<String, Integer> fillCounts) {
      Objects.requireNonNull(templateMatches, "Template matches are null");
      Objects.requireNonNull(fillCounts, "Fill counts are null");
      Map<String, Double> logits = new LinkedHashMap<>();
      Map<String, List<ClassRule>> classesByTemplate = new LinkedHashMap<>();
      for (ClassRule rule : classes) {
         classesByTemplate.computeIfAbsent(rule.getFormCode(), ignored -> new ArrayList<>()).add(rule);
      }
      for (Map.Entry<String, List<ClassRule>> entry : classesByTemplate.entrySet()) {
         List<ClassRule> templateClasses = entry.getValue();
         double weightTotal = templateClasses.stream().mapToDouble(ClassRule::getWeight).sum();
         TemplateMatch match = templateMatches.get(entry.getKey());
         // A template that has classes but no entry in templateMatches still scores, at
         // -MARGINAL_CLAMP, so its classes stay in the ranking.
         double marginalEvidence = templateScore(match);
         // Normalise the prior-plus-fill scores within the template, so the
         // template's own evidence is shared among its classes.
         double[] perMarginal = new double[templateClasses.size()];
         for (int i = 0; i < templateClasses.size(); i++) {
            ClassRule rule = templateClasses.get(i);
            // Each class's score is its template's evidence plus log(weightTotal) plus its share
            // of the template: exp over the template's classes of (perMarginal[i] - marginalLog)
            // sums to 1. So the template's total mass is weightTotal * e^evidence, whatever its
            // fill evidence. Example: weights 3 and 1 with no fill give log(3/4) and log(1/4), so
            // the two classes split the template's mass 3:1.
            perMarginal[i] = Math.log(rule.getWeight() / weightTotal) + fillLikelihood(rule, fillCounts);
         }
         // The normaliser for the template's classes. It is -Infinity only when every class has
         // weight 0; then the subtraction below gives NaN.
         double marginalLog = logSumExp(perMarginal);
         for (int i = 0; i < templateClasses.size(); i++) {
            logits.put(templateClasses.get(i).getClassCode(),
               Math.log(weightTotal) + marginalEvidence + perMarginal[i] - marginalLog);
         }
      }
      // UNKNOWN enters the softmax as one more logit with no evidence term, so it wins only when
      // every template scores low.
      logits.put(UNKNOWN_CODE, Math.log(unknownWeight()));
      return softmax(logits);
   }

   /**
    * The log score of one template for a page: its clamped match score, its
    * geometry term when the geometry was measured, and its cue-set evidence.
    * A template the detector did not match scores the lowest match score.
    */
   private double templateScore(TemplateMatch match) {
      if (match == null) {
         return -MARGINAL_CLAMP;
      }
      double score = clampMarginal(match.logOdds());
      if (match.hasResidual()) {
         // The geometry term has its own clamp, so match plus geometry lies between -6 and 6
         // before cues.
         score += clampMarginal(unknownScore(match.residual()));
      }
      CueSetStatistics cueSet = cueSets.get(match.templateCode());
      if (cueSet != null && match.hasCues()) {
         // Cue evidence is clamped to ±EVIDENCE_CLAMP. Cues for a cue set the model does not hold
         // are ignored.
         double cueScore = clampEvidence(cueSet.cueLogOdds(match.cueCount()));
         // Cue evidence may always count against a template, but only counts
         // for it when the geometry was measured too.
         if (cueScore < 0.0 || match.hasResidual()) {
            score += cueScore;
         }
      }
      return score;
   }

   /**
    * The log-likelihood of a geometry error under an exponential distribution
    * with mean {@code geometryMin}, less the log of {@code geometryScale}.
    *
    * @param bits the measured geometry error
    * @return The log-likelihood of the error.
    */
   public double unknownScore(double bits) {
      // The density of an exponential with mean geometryMin at the given error, in log form, less
      // log(geometryScale). Example: with the defaults 0.0005 and 2.0, an error of 0 gives
      // ln(2000) - ln(2), about 6.9; the caller then clamps this to MARGINAL_CLAMP. An error of
      // 0.005 gives about 6.9 - 10 = -3.1, clamped to -3.
      return Math.log(1.0 / geometryMin) - bits / geometryMin - Math.log(geometryScale);
   }

   /**
    * How well a page's measured fill counts fit the class's trained fill
    * shares, under a Poisson model per fill table.
    * <p>
    * The n! term is omitted because it is the same for every class.
    *
    * @param fillCounts per-form marginal read counts
    * @return The log-probability of the fill-only score.
    */
   private double fillLikelihood(ClassRule rule, Map<String, Integer> fillCounts) {
      // A class with no marginal code gets no fill term, so the prior alone sets its share of the
      // template.
      if (!rule.hasMarginal()) {
         return 0.0;
      }
      double log = 0.0;
      for (FillTable table : fills.values()) {
         // A form with no entry in fillCounts is skipped, not scored as zero votes.
         Integer votes = fillCounts.get(table.formName());
         if (votes == null) {
            continue;
         }
         // A table that never trained this class's marginal code says nothing for or against it.
         Double probability = table.probabilities().get(rule.getMarginalCode());
         if (probability == null) {
            continue;
         }
         // The Poisson log-likelihood of a count of votes at rate probability, without the
         // log(votes!) term. Each table's part is clamped to ±CLAMP_LIMIT, so one table cannot
         // outweigh the rest. A probability of 0 gives -Infinity before the clamp and ends up as
         // -6.
         log += clampFill(votes * Math.log(probability) - probability);
      }
      return log;
   }

   private static double logSumExp(double[] values) {
      double max = Double.NEGATIVE_INFINITY;
      for (double value : values) {
         max = Math.max(max, value);
      }
      // If every value is -Infinity the result is -Infinity. Going on would subtract -Infinity
      // from itself and give NaN.
      if (Double.isInfinite(max)) {
         return max;
      }

      double sum = 0.0;
      for (double value : values) {
         sum += Math.exp(value - max);
      }
      return max + Math.log(sum);
   }

   private static double clampEvidence(double value) {
      return Math.max(-EVIDENCE_CLAMP, Math.min(EVIDENCE_CLAMP, value));
   }

   private static double clampMarginal(double value) {
      return Math.max(-MARGINAL_CLAMP, Math.min(MARGINAL_CLAMP, value));
   }

   private static double clampFill(double value) {
      return Math.max(-CLAMP_LIMIT, Math.min(CLAMP_LIMIT, value));
   }

   private double unknownWeight() {
      // A positive UNKNOWNPRIOR row sets the weight directly. Otherwise the weight is the mean
      // class weight. Example: weights 3 and 1 give 2.
      if (unknownPrior > 0.0) {
         return unknownPrior;
      }
      double total = classes.stream().mapToDouble(ClassRule::getWeight).sum();
      return total > 0.0 ? total / classes.size() : 1.0; // no class weight: flat prior
   }

   private static Map<String, Double> softmax(Map<String, Double> logits) {
      // Subtracting the largest logit keeps exp from overflowing; the resulting shares are the
      // same.
      double max = logits.values().stream().mapToDouble(Double::doubleValue).max().orElse(0.0);
      Map<String, Double> expValues = new LinkedHashMap<>();
      double total = 0.0;
      for (Map.Entry<String, Double> entry : logits.entrySet()) {
         double value = Math.exp(entry.getValue() - max);
         expValues.put(entry.getKey(), value);
         total += value;
      }
      Map<String, Double> probabilities = new LinkedHashMap<>();
      for (Map.Entry<String, Double> entry : expValues.entrySet()) {
         probabilities.put(entry.getKey(),
            total == 0.0 ? 1.0 / expValues.size() : entry.getValue() / total);
      }
      return probabilities;
   }

   /**
    * Read a trained model file.
    *
    * @throws IOException the file is unreadable, or it describes no printed form,
    *                     or it describes one wrongly.
    */
   public static OcrTypeModel load(Path file) throws IOException {
      Objects.requireNonNull(file, "Template model file is null");
      return parseBytes(file.toString(), Files.readAllBytes(file));
   }

   /**
    * Read a model file from bytes. The bytes are decoded strictly as UTF-8, so a
    * binary file fails here instead of loading as garbled text.
    */
   static OcrTypeModel parseBytes(String source, byte[] bytes) throws IOException {
      OcrTypeModel model;
      // A decoder from newDecoder() reports malformed input by default rather than replacing it,
      // so invalid UTF-8 raises CharacterCodingException.
      try (var reader = new BufferedReader(new InputStreamReader(
            new ByteArrayInputStream(bytes), StandardCharsets.UTF_8.newDecoder()))) {
         model = parseReader(reader);
      } catch (CharacterCodingException nonText) {
         throw new IOException("Template model " + source + " is not UTF-8 text", nonText);
      }
      // parseReader returns the empty model when there are no classes or templates; here that
      // becomes an error.
      if (model.isIncomplete()) {
         throw new IOException("Template model " + source + " declares no printed form");
      }
      List<String> problems = model.validate();
      if (!problems.isEmpty()) {
         throw new IOException("Template model " + source
            + " does not describe its template: " + String.join("; ", problems));
      }
      return model;
   }

   /**
    * The model that declares nothing: no header, no classes and no templates.
    */
   static OcrTypeModel empty() {
      // The geometry defaults of 1.0 keep unknownScore finite. An unknownPrior of 0 means the
      // prior is derived.
      return new OcrTypeModel(new Header(null, null, null, null, Map.of()), List.of(), Set.of(),
         List.of(), Map.of(), Map.of(), Map.of(), Map.of(), Map.of(), Map.of(),
         Map.of(), 1.0, 1.0, 0.0);
   }

   /**
    * @return The marginal code configured for the template, or null when unconfigured.
    */
   public String getMarginalCode(String marginalCode) {
      return marginalCodes.get(marginalCode);
   }

   /**
    * The code a page of the given template carries: the configured MARGINAL
    * code when there is one, else the code of the template's single class, else
    * the code of its first class with a warning, else null.
    */
   public String resolveCode(String fill) {
      String mapped = marginalCodes.get(fill);
      if (mapped != null) {
         return mapped;
      }
      List<ClassRule> of = classes.stream().filter(c -> c.getFormCode().equals(fill)).toList();
      // With exactly one class, its code is the answer without a MARGINAL row.
      if (of.size() == 1) {
         return of.get(0).getClassCode();
      }
      if (of.size() > 1) {
         // Without a MARGINAL row several classes answer to one template; the
         // first is named and the gap is logged.
         log.warn("Template {} has {} classes and declares no MARGINAL code; "
               + "a page of it cannot be named without claiming a fill",
            fill, of.size());
         return of.get(0).getClassCode();
      }
      return null;
   }

   /**
    * Every marginal code the template's classes carry, in class order.
    */
   public List<String> getMarginalCodes(String template) {
      return classes.stream()
            .filter(c -> c.getFormCode().equals(template))
            .filter(ClassRule::hasMarginal)
            .map(ClassRule::getMarginalCode)
            .toList();
   }

   /** The template a class row names, or null when no class or MARGINAL row names the code. */
   public String templateOf(String classCode) {
      ClassRule rule = findClass(classCode);
      if (rule != null) {
         return rule.getFormCode();
      }
      // Not a class code: look the code up among the templates' MARGINAL codes.
      return marginalCodes.entrySet().stream()
            .filter(e -> e.getValue().equals(classCode))
            .map(Map.Entry::getKey)
            .findFirst()
            .orElse(null);
   }

   /**
    * The trained share for one (form, marginal-code) pair. Null for a form the
    * fill tables never trained.
    */
   public Double getFillProbability(String formName, String code) {
      FillTable table = fills.get(formName);
      return table == null ? null : table.probabilities().get(code);
   }

   /** The marginal code a class row prints (null = none). */
   public String marginalOf(String classCode) {
      ClassRule rule = findClass(classCode);
      return rule == null || !rule.hasMarginal() ? null : rule.getMarginalCode();
   }

   /**
    * Rewrite one already-split model row through a name mapping. The named
    * directives decide which columns are mapped; count columns are zeroed.
    *
    * @return A copy of the row with mapped columns, or null for a row that must
    * be dropped entirely.
    */
   static String[] rewriteDirective(String[] parts, UnaryOperator<String> mapped) {
      String[] rewritten = parts.clone();
      // The switch uses upper case, so directives in any case are rewritten. Rows are expected to
      // have their full arity, since the code indexes up to column 4 without checking.
      switch (rewritten[0].toUpperCase()) {
         case "TEMPLATE", "ANCHOR", "CUESET", "REDACT", "FIELDNUM" ->
            rewritten[1] = mapped.apply(rewritten[1]);
         case "CUE" -> {
            rewritten[1] = mapped.apply(rewritten[1]);
            // The cue-set name column of a CUE row is blanked.
            rewritten[2] = "";
         }
         case "CLASS" -> {
            rewritten[1] = mapped.apply(rewritten[1]);
            rewritten[2] = mapped.apply(rewritten[2]);
            if (!"-".equals(rewritten[3])) {
               rewritten[3] = mapped.apply(rewritten[3]);
            }
            // The training count is zeroed; the weight column is kept.
            rewritten[4] = "0";
         }
         case "FIELDPOS" -> {
            rewritten[1] = mapped.apply(rewritten[1]);
            // For FIELDPOS, column 3 is the x coordinate, and it is zeroed.
            rewritten[3] = "0";
         }
         case "MARGINAL" -> {
            rewritten[1] = mapped.apply(rewritten[1]);
            rewritten[2] = mapped.apply(rewritten[2]);
         }
         case "FILL" -> {
            // Returning null tells the caller to leave the row out entirely.
            if (rewritten[1].equals("valueEntities")) {
               // The valueEntities fill table is dropped from the rewritten model.
               return null;
            }
            // Only the code column is mapped.
            rewritten[2] = mapped.apply(rewritten[2]);
         }
         default -> {
         }
      }
      return rewritten;
   }

   /**
    * Read a model from an open reader. Blank lines and lines starting with #
    * are skipped.
    *
    * @throws IOException a line that cannot be read, or one whose template the
    *                     model never declares -- an unreadable model is rejected
    *                     as a whole.
    */
   static OcrTypeModel parseReader(BufferedReader reader) throws IOException {
      String code = null;
      String name = null;
      String version = null;
      Double threshold = null;
      Map<String, String> marginals = new LinkedHashMap<>();
      List<String> slots = new ArrayList<>();
      Set<String> formWords = new LinkedHashSet<>();
      List<ClassRule> classes = new ArrayList<>();
      Map<String, int[]> templateBoxes = new LinkedHashMap<>(); // name -> box
      Map<String, Map<String, double[]>> anchors = new LinkedHashMap<>();
      Map<String, Map<String, Double>> fillRows = new LinkedHashMap<>();
      Map<String, int[]> cueSetBoxes = new LinkedHashMap<>();
      Map<String, List<List<String>>> cues = new LinkedHashMap<>();
      Map<String, String> marginalMapped = new LinkedHashMap<>();
      Map<String, List<OcrRedactionField>> redactions = new LinkedHashMap<>();
      Map<String, Map<String, double[]>> fieldPositions = new LinkedHashMap<>();
      Map<String, Map<String, Integer>> fieldNumberRows = new LinkedHashMap<>();
      double geometryMin = 0.0005;
      double geometryScale = 2.0;
      double unknownPrior = 0.0;
      String line;
      // lineNo counts every physical line, including blank lines and comments, so error messages
      // match the file.
      for (int lineNo = 1; (line = reader.readLine()) != null; lineNo++) {
         String trimmed = line.trim();
         if (trimmed.isEmpty() || trimmed.startsWith("#")) {
            continue;
         }
         // split drops trailing empty strings, so a row ending in empty tab-separated fields has
         // too few parts and fails the arity check.
         String[] parts = trimmed.split("\t");
         // Directive names are compared in upper case.
         String directive = ModelConverter.keywordName(parts[0]).toUpperCase();
         Integer arity = DIRECTIVE_ARITY.get(directive);
         if (arity == null) {
            // An unknown directive is an error, not a comment: a skipped CLASS
            // row would silently drop its class.
            throw new IOException("its line " + lineNo + " names a directive this engine does not know");
         }
         // The field count must match exactly. Every case below reads only indexes that this check
         // guarantees exist.
         if (parts.length != arity) {
            throw lineError(lineNo, null);
         }
         try {
            switch (directive) {
               case "CODE" -> code = parts[1];
               case "NAME" -> name = parts[1];
               case "VERSION" -> version = parts[1];
               // NumberFormatException is an IllegalArgumentException, so a bad number ends in the
               // catch below with the line number.
               case "THRESHOLD" -> threshold = Double.parseDouble(parts[1]);
               case "FIELDNAME" -> marginals.put(parts[1], parts[2]);
               case "SLOT" -> slots.add(parseToken(parts[1], lineNo));
               case "FORMWORDS" -> formWords.addAll(parseWords(parts[1], lineNo));
               case "TEMPLATE" -> {
                  templateBoxes.put(parts[1], new int[] {
                        Integer.parseInt(parts[2]),
                        Integer.parseInt(parts[3]),
                        Integer.parseInt(parts[4]),
                        Integer.parseInt(parts[5])
                  });
                  anchors.computeIfAbsent(parts[1], ignored -> new LinkedHashMap<>());
               }
               case "ANCHOR" -> anchors.computeIfAbsent(parts[1], ignored -> new LinkedHashMap<>())
                  .put(parseToken(parts[2], lineNo), new double[] {
                        Double.parseDouble(parts[3]), Double.parseDouble(parts[4])
                  });
               case "CUESET" -> cueSetBoxes.put(parts[1], new int[] {
                     Integer.parseInt(parts[2]),
                     Integer.parseInt(parts[3]),
                     Integer.parseInt(parts[4]),
                     Integer.parseInt(parts[5])
               });
               case "CUE" -> cues.computeIfAbsent(parts[1], ignored -> new ArrayList<>())
                  .add(parseWords(parts[3], lineNo));
               case "CLASS" -> classes.add(new ClassRule(parts[1], parts[2],
                  "-".equals(parts[3]) ? "" : parts[3],
                  Integer.parseInt(parts[4]), Double.parseDouble(parts[5])));
               case "FILL" -> {
                  // The smoothed share, rebuilt from the stored counts:
                  // (count + 0.5) / max(1, n).
                  double smoothed = (Double.parseDouble(parts[3]) + 0.5)
                        / Math.max(1, Integer.parseInt(parts[4]));
                  fillRows.computeIfAbsent(parts[1], ignored -> new LinkedHashMap<>())
                        .put(parts[2], smoothed);
               }
               case "FIELDNUM" -> fieldNumberRows.computeIfAbsent(parts[1], ignored -> new LinkedHashMap<>())
                  .put(parts[2], Integer.parseInt(parts[3]));
               case "FIELDPOS" -> fieldPositions.computeIfAbsent(parts[1], ignored -> new LinkedHashMap<>())
                  .put(parts[2], new double[] {
                        Double.parseDouble(parts[3]), Double.parseDouble(parts[4])
                  });
               case "REDACT" -> redactions.computeIfAbsent(parts[1], ignored -> new ArrayList<>())
                  .add(new OcrRedactionField(
                        parts[1], parts[2], OcrRedactionField.Placement.valueOf(parts[3].toUpperCase()),
                        Integer.parseInt(parts[4]), parseWords(parts[5], lineNo)));
               case "MARGINAL" -> marginalMapped.put(parts[1], parts[2]);
               case "UNKNOWNPRIOR" -> unknownPrior = Double.parseDouble(parts[1]);
               case "GEOMETRY" -> {
                  geometryMin = Double.parseDouble(parts[1]);
                  geometryScale = Double.parseDouble(parts[2]);
               }
               // Unreachable while every key in DIRECTIVE_ARITY has a case above. A new directive
               // needs both an arity entry and a case.
               default -> throw new IllegalStateException("No reading for directive " + directive);
            }
         } catch (IllegalArgumentException malformed) {
            // Unparsable number or enum: the whole model is rejected.
            throw lineError(lineNo, malformed);
         }
      }
      // No CUE row may name a cue set the model never declares.
      if (!cueSetBoxes.keySet().containsAll(cues.keySet())) {
         throw new IOException("its CUE rows name a cue set no CUESET row declares");
      }
      Map<String, TemplateInfo> templates = new LinkedHashMap<>();
      templateBoxes.forEach((templateName, cornerSize) -> templates.put(templateName, new TemplateInfo(templateName,
            anchors.getOrDefault(templateName, Map.of()),
            cornerSize[0], cornerSize[1], cornerSize[2], cornerSize[3])));
      Map<String, CueSetStatistics> cueSets = new LinkedHashMap<>();
      cues.forEach((declaredName, rows) -> {
         int[] box = cueSetBoxes.get(declaredName);
         cueSets.put(declaredName, new CueSetStatistics(
               declaredName, rows, box[0], box[1], box[2], box[3]));
      });
      Map<String, FillTable> fills = new LinkedHashMap<>();
      fillRows.forEach((formName, probabilities) -> fills.put(formName,
            new FillTable(formName, probabilities)));
      // A model without classes or templates cannot choose a class; it is
      // replaced by the empty model after a warning.
      if (classes.isEmpty() || templates.isEmpty()) {
         log.warn("OCR type model declares no classes or no templates");
         return empty();
      }
      // Every template name used by a row of another kind must have a TEMPLATE row. ANCHOR rows
      // create their entry in anchors, so they are checked too.
      Set<String> described = new LinkedHashSet<>(anchors.keySet());
      described.addAll(fieldPositions.keySet());
      described.addAll(fieldNumberRows.keySet());
      described.addAll(redactions.keySet());
      described.addAll(marginalMapped.keySet());
      classes.forEach(rule -> described.add(rule.getFormCode()));
      if (!templateBoxes.keySet().containsAll(described)) {
         // No row may name a form the model never declares.
         throw new IOException("its rows name a form no TEMPLATE row declares");
      }
      return new OcrTypeModel(new Header(code, name, version, threshold, marginals), slots, formWords, classes, templates, fills,
            cueSets, marginalMapped, redactions, fieldPositions, fieldNumberRows,
            geometryMin, geometryScale, unknownPrior);
   }

   private static String parseToken(String value, int lineNo) throws IOException {
      String parsed = TextMatcher.normalize(value);
      // A token that normalises to empty makes the line unreadable.
      if (parsed.isEmpty()) {
         throw lineError(lineNo, null);
      }
      return parsed;
   }

   private static List<String> parseWords(String value, int lineNo) throws IOException {
      List<String> words = new ArrayList<>();
      // Words that normalise to empty are dropped. The line fails only if none remain.
      for (String word : value.split(" ")) {
         String parsed = TextMatcher.normalize(word);
         if (!parsed.isEmpty()) {
            words.add(parsed);
         }
      }
      if (words.isEmpty()) {
         throw lineError(lineNo, null);
      }
      return words;
   }

   private static IOException lineError(int lineNo, Exception cause) {
      return new IOException("its line " + lineNo + " cannot be read", cause);
   }

   public ClassRule findClass(String classCode) {
      // The first class with the code wins if a code repeats.
      return classes.stream().filter(rule -> rule.getClassCode().equals(classCode)).findFirst().orElse(null);
   }

   /** Training count for one class or 0 for an absent class. */
   public int classCount(String classCode) {
      ClassRule rule = findClass(classCode);
      return rule == null ? 0 : rule.getCount();
   }

   private record Header(String code, // stable identifier
         String name, // human-readable type name
         String version, // published version
         Double threshold, // confidence threshold, or null
         Map<String, String> marginals) {
      Header {
         // Copying makes the header's FIELDNAME map independent of the parser's map. A null map
         // would throw here.
         Map<String, String> immutableMarginals = Collections.unmodifiableMap(new LinkedHashMap<>(marginals));
         marginals = immutableMarginals;
      }
   }

   public record ClassRule(String classCode, String formCode, String marginalCode, int count, double weight) {

      public boolean hasMarginal() {
         return marginalCode != null && !marginalCode.isEmpty();
      }

      public String getClassCode() {
         return classCode;
      }

      public String getFormCode() {
         return formCode;
      }

      public String getMarginalCode() {
         return marginalCode;
      }

      public int getCount() {
         return count;
      }

      public double getWeight() {
         return weight;
      }

   }

   public record FillTable(String formName, Map<String, Double> probabilities) {
   }

   @Override
   public String toString() {
      return "OcrTypeModel " + header.code() + templates.values()
            + " classes=" + classes.stream().map(ClassRule::getClassCode).toList();
   }
}
