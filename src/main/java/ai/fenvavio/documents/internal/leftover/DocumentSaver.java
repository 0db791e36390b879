/*
 * Writes the masked copy of a package to the output path in three steps that must run in order.
 * prepare opens the source bytes, applies metadata removal and the plan's removed and replaced
 * parts, builds the shared merge setup in writePlan, and checks replaced parts and placements.
 * processAll then dry-runs the merge on each part that may need it, either marking the part for a
 * second merge or keeping that run's counts. writeArchive streams every part into the zip, merged
 * or copied as it is, and joins the silent-exit and notice counts into the result.
 */
package ai.fenvavio.documents.internal.leftover;

import ai.fenvavio.documents.exception.MaskingException;
import ai.fenvavio.documents.internal.dispatch.ReaderSettings;
import ai.fenvavio.documents.internal.dispatch.xml.PartWriter;
import ai.fenvavio.documents.internal.xml.XmlTextSearch;
import ai.fenvavio.documents.internal.xml.XmlWriter;
import ai.fenvavio.documents.internal.zip.ZipArchiveContents;
import ai.fenvavio.documents.internal.zip.ZipContents;
import ai.fenvavio.documents.internal.zip.ZipEntryFactory;
import ai.fenvavio.documents.internal.notice.NoticeCounts;
import ai.fenvavio.documents.internal.read.ReadBudget;
import ai.fenvavio.documents.internal.read.ReadStop;
import ai.fenvavio.documents.internal.readguard.ExceptionTranslator;
import ai.fenvavio.documents.internal.readguard.ReadGuard;
import ai.fenvavio.documents.internal.scan.PackageReader;
import ai.fenvavio.documents.internal.scan.PartNames;
import ai.fenvavio.documents.internal.text.GraphemeBreaker;
import ai.fenvavio.documents.internal.xmlstate.XmlCursor;
import ai.fenvavio.documents.format.FormatSave;
import ai.fenvavio.documents.model.DocumentModel;
import ai.fenvavio.documents.model.SilentExit;
import ai.fenvavio.documents.model.SilentExitCounts;
import ai.fenvavio.documents.plan.MaskPlan;
import ai.fenvavio.documents.plan.StandardNoticeCode;
import ai.fenvavio.documents.read.StandardReadRefusal;
import ai.fenvavio.documents.save.MetadataChoice;
import ai.fenvavio.documents.save.SaveRefusal;
import ai.fenvavio.documents.save.SaveResult;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Writes the masked copy of a package: applies the plan's removed and replaced parts, rewrites the
 * parts that need it through a {@link SaveMerger} and copies the rest as they are.
 */
public final class DocumentSaver {

  /**
   * One size for the copy buffer and the rewrite writer's buffer, 64 KiB.
   */
  private static final int BUFFER_SIZE = 64 * 1024;

  private final ReaderSettings input;

  private final FormatSave saveOptions;

  private final DocumentModel document;

  private final MaskPlan plan;

  // Silent exits counted over all parts of this save.
  private final Map<SilentExit, Long> exitCounts = new EnumMap<>(SilentExit.class);

  // Notice counts of each part a merge went through, by part name.
  private final Map<String, NoticeCounts> partCaches = new HashMap<>();

  // Notices for the plan's removed and replaced parts.
  private NoticeCounts notices;

  /**
   * Parts whose dry run left pending work or that are readable; writeArchive merges these again
   * into the zip, and copies every other part byte for byte.
   */
  private final Set<String> rewrittenParts = new HashSet<>();

  /**
   * Charged only with the bytes of copied parts that are not XML, against the input's time limit.
   */
  private final ReadBudget readTracker;

  /**
   * This field and the two below are set in prepare and stay null until save runs it.
   */
  private ZipEntryFactory entryFactory;

  private PackageReader partStore;

  private SaveMerger.ReadSetup writePlan;

  public DocumentSaver(final ReaderSettings input, final FormatSave saveOptions) {
    this.input = input;
    this.saveOptions = saveOptions;
    this.document = saveOptions.document();
    this.plan = saveOptions.plan();
    this.readTracker = new ReadBudget(input.timeLimit());
  }

  public SaveResult save() throws IOException {
    try {
      prepare();
      // A false result means a cancel was seen between parts, before anything was written.
      return processAll() ? writeArchive() : new SaveResult.Failed(SaveRefusal.CANCELLED);
    } catch (ReadStop e) {
      // The walk announced its reason in the read vocabulary; the save speaks in its own.
      if (e.getReason() == StandardReadRefusal.CANCELLED) {
        return new SaveResult.Failed(SaveRefusal.CANCELLED);
      }
      // Any reason other than a cancel means a package that had been read before failed to read
      // now.
      throw new MaskingException(
          "A package read before would not read again: " + e.getReason()); // NOSONAR
    } catch (XMLStreamException e) {
      throw new MaskingException("A part read before would not read again"); // NOSONAR
    } catch (RuntimeException e) {
      // Other runtime failures are wrapped with this label by the translator.
      throw ExceptionTranslator.translate("A package save", e);
    }
  }

  private void prepare() {
    final Map<String, byte[]> parts = plan.partBytes();
    // Names are compared after ASCII lowercasing, so removing "a.xml" and replacing "A.XML" gives
    // 1 distinct name against a size sum of 2, and the save throws.
    checkDistinctParts(plan.removedPartNames(), parts.keySet());
    final ZipContents contents = ZipArchiveContents.open(saveOptions.bytes());
    entryFactory =
        saveOptions.metadata() == MetadataChoice.REMOVE
            ? ZipEntryFactory.forLegacy(contents.entries())
            : ZipEntryFactory.forUtf8(contents.entries());
    partStore =
        new PackageReader(contents, input, saveOptions::cancelRequested, new ReadGuard());
    // The parts are rewritten before tracking is enabled on the part store.
    PartWriter.rewriteParts(input, partStore, document.getOptions());
    partStore.enableTracking();
    if (saveOptions.metadata() == MetadataChoice.REMOVE) {
      // Metadata removal runs before the replacements are written; removeMetadata then checks that
      // removal did not take out a part the plan gives new bytes.
      removeMetadata(parts.keySet());
    }
    addReplacements(parts);
    final SaveMerger.SaveSetup saveSetup = new SaveMerger.SaveSetup(document,
        plan, saveOptions.metadata(), input.toPlan(), metadataNames());
    writePlan = new SaveMerger.ReadSetup(
        saveSetup,
        new PartMasks(document, plan, saveOptions.metadata()),
        new ElementIndex(document, plan),
        partStore,
        new GraphemeBreaker(),
        saveOptions::cancelRequested);
    // dropCleanParts reads writePlan's masks, so it must follow the ReadSetup construction.
    dropCleanParts();
    checkPlacements();
  }

  private void removeMetadata(final Set<String> generatedContentsParts) {
    // The parts the plan gives new bytes that the package holds before the removal.
    final Set<String> present = generatedContentsParts.stream()
        .filter(partStore::hasEntry)
        .collect(Collectors.toSet());
    // With no write hook, no removal hook runs, but updateParts is still called with the
    // document's tags.
    input
        .resources()
        .hints()
        .writeHook()
        .ifPresent(
            remover -> {
              partStore.resetStaging();
              // Failures thrown by the hook are translated under this label.
              ExceptionTranslator.run(
                  "A metadata removal", () -> remover.write(partStore, document));
            });
    partStore.updateParts(document.getTags(), List.of());
    // None of them may have been dropped by the removal.
    if (present.stream().anyMatch(name -> !partStore.hasEntry(name))) {
      throw new MaskingException(
          "The plan's new bytes would put back a part that left with the metadata");
    }
  }

  private Set<QName> metadataNames() {
    // Without REMOVE no qualified names are handed to the merge.
    return saveOptions.metadata() == MetadataChoice.REMOVE
        ? input.resources().hints().qualifiedNames()
        : Set.of();
  }

  private void addReplacements(final Map<String, byte[]> parts) {
    // Only the removed parts the package still holds count as removed.
    final Set<String> dropped = plan.removedPartNames().stream()
        .filter(partStore::hasEntry)
        .collect(Collectors.toSet());
    partStore.updateParts(plan.removedPartNames(), plan.storedEntries());
    // Each replaced part's bytes are written into the part store.
    parts.forEach(partStore::writeBytes);
    notices = PlanNotices.build(
        plan.parts().countedAs(), dropped, parts.keySet());
  }

  private static void checkDistinctParts(
      final Set<String> removed, final Set<String> replaced) {
    final long distinct =
        Stream.concat(removed.stream(), replaced.stream())
              .map(PartNames::toAsciiLower)
              .distinct()
              .count();
    // Equal only when no name repeats within or across the two sets after lowercasing.
    if (distinct != removed.size() + replaced.size()) {
      throw new MaskingException(
          "The plan names one part twice among the parts it removes and replaces");
    }
  }

  private void checkPlacements() {
    // Every masked part name and every stored entry's part must pass partStore.isDirectory, else
    // the save stops.
    if (!writePlan.masks().maskedPartNames().stream()
        .allMatch(partStore::isDirectory)
        || !plan.storedEntries().stream()
            .allMatch(stored -> partStore.isDirectory(stored.part()))) {
      throw new MaskingException("A place names a part the package does not hold");
    }
  }

  private void dropCleanParts() {
    // A part written anew may have no masks to place and no entries to drop.
    for (final String part : partStore.writtenNames()) {
      // A written part passes only when it is not replaced in the masks and has no indices; it is
      // then checked and marked placed, so the merge places nothing in it.
      if (!writePlan.masks().isReplaced(part) && partStore.indicesOf(part).isEmpty()) {
        checkPartBytes(part);
        writePlan.masks().markPlaced(part);
      } else {
        throw new MaskingException("A part with masks to place or entries to drop was replaced");
      }
    }
  }

  private void checkPartBytes(final String part) {
    // The new bytes may not hold any text the plan takes out of the part.
    final Set<String> phrases = writePlan.masks().keysFor(part, document);
    // With no phrases the part's XML is not parsed at all.
    if (phrases.isEmpty()) {
      return;
    }
    if (XmlTextSearch.containsAny(
        partStore.xmlFactory(), partStore.openPart(part), phrases, saveOptions::cancelRequested)) {
      throw new MaskingException("New bytes for a part still hold what leaves it");
    }
  }

  private boolean processAll() throws IOException, XMLStreamException {
    // The cancel check runs before each part, so a cancel stops the walk between parts.
    for (final String part : partStore.listPartNames()) {
      if (saveOptions.cancelRequested()) {
        return false;
      }
      if (needsRewrite(part)) {
        rewritePart(part);
      }
    }
    return true;
  }

  private boolean needsRewrite(final String part) {
    // The preservation comparison happens only when it has something to compare.
    final boolean compareLocked = !writePlan.saveSetup().preservedAttributes().isEmpty();
    // Any one of these conditions sends the part through a dry-run merge.
    return writePlan.masks().maskFor(part) != null
        || !partStore.indicesOf(part).isEmpty()
        || partStore.isReadable(part)
        || partStore.contentTypeOf(part).filter(input.handlers()::isKnownName).isPresent()
        || (compareLocked
            && partStore.contentTypeOf(part).filter(input.handlers()::isHandledName).isPresent());
  }

  private void rewritePart(final String part) throws IOException, XMLStreamException {
    // A dry run: a part the merge leaves unchanged is later copied as it is, with this run's counts.
    final SaveMerger merger = rewriteXml(part, Writer.nullWriter());
    // Otherwise the counts are kept now and the part is later copied unchanged.
    if (merger.hasPending() || partStore.isReadable(part)) {
      rewrittenParts.add(part);
    } else {
      recordRewrite(part, merger);
    }
  }

  private void recordRewrite(final String part, final SaveMerger merger) {
    // Counts add up across parts; each part is recorded once, in its dry run or in its final
    // write.
    merger.getExitCounts().forEach((exit, count) -> exitCounts.merge(exit, count, Long::sum));
    partCaches.put(part, merger.getOutput());
  }

  private SaveResult writeArchive() throws IOException, XMLStreamException {
    final Path output = saveOptions.outputPath();
    final OutputStream raw = Files.newOutputStream(output);
    try (OutputStream buffered = new BufferedOutputStream(raw);
        ZipOutputStream zip = new ZipOutputStream(buffered, entryFactory.charset())) {
      for (final String part : partStore.listPartNames()) {
        if (saveOptions.cancelRequested()) {
          return new SaveResult.Failed(SaveRefusal.CANCELLED);
        }
        // Each entry is opened, filled and closed in turn, in the part store's listing order.
        zip.putNextEntry(newEntry(part));
        writePart(part, zip);
        zip.closeEntry();
      }
      return new SaveResult.Completed(
          new SilentExitCounts(exitCounts), buildNotices());
    } catch (IOException | XMLStreamException | RuntimeException e) {
      // A failed run leaves an empty file rather than part of a document.
      truncateOutput(output, e);
      // The original failure is rethrown, with any truncation failure attached as suppressed.
      throw e;
    }
  }

  private List<MaskPlan.NoticeCount> buildNotices() {
    // Joins the plan's part notices, the part store's plan stats and the merged parts' own counts,
    // then adds the leftover count under the hidden-copies code.
    final NoticeCounts counts = new NoticeCounts();
    counts.mergeFrom(notices);
    counts.mergeFrom(partStore.planStats());
    // The merged parts' own tallies, in archive order.
    partStore.listPartNames().stream()
        .map(partCaches::get)
        .filter(Objects::nonNull)
        .forEach(counts::mergeFrom);
    counts.add(
        StandardNoticeCode.HIDDEN_COPIES_MASKED,
        LeftoverCounter.countLeftovers(document, plan, saveOptions.metadata(), partStore));
    return counts.toList();
  }

  private static void truncateOutput(final Path output, final Exception first) {
    try {
      // Writing zero bytes truncates the file; a failure here is only suppressed so the first
      // error still surfaces.
      Files.write(output, new byte[0]);
    } catch (IOException | RuntimeException e) {
      first.addSuppressed(e);
    }
  }

  private ZipEntry newEntry(final String part) {
    // A part found in the source keeps its stored entry data; a part new to the package gets an
    // entry built from its name alone.
    return partStore
        .findPart(part)
        .map(entryFactory::entryForInfo)
        .orElseGet(() -> entryFactory.entryForName(part));
  }

  private void writePart(final String part, final OutputStream out)
      throws IOException, XMLStreamException {
    // Second merge of a marked part, this time into the zip as UTF-8, with the counts from this
    // run recorded.
    if (rewrittenParts.contains(part)) {
      final Writer writer =
          new BufferedWriter(
              new OutputStreamWriter(out, StandardCharsets.UTF_8), BUFFER_SIZE);
      recordRewrite(part, rewriteXml(part, writer));
      // Flushed but not closed, since closing the writer would close the zip stream and end the
      // archive.
      writer.flush();
    } else {
      copyBytes(part, out);
      // A copied part that is not a text part went out without being read.
      if (findEncoding(part).isEmpty()) {
        exitCounts.merge(SilentExit.PART_COPIED_UNREAD, 1L, Long::sum);
      }
    }
  }

  private Optional<String> findEncoding(final String part) {
    // The content type, only when the handlers accept it by name; the cursor gets an empty string
    // otherwise.
    return partStore.contentTypeOf(part).filter(input.handlers()::isHandledName);
  }

  private SaveMerger rewriteXml(final String part, final java.io.Writer destination)
      throws IOException, XMLStreamException {
    try (InputStream in = partStore.openPart(part)) {
      final XMLStreamReader reader =
          partStore.xmlFactory().createXMLStreamReader(in);
      final XmlCursor cursor =
          new XmlCursor(reader, part, input.handlers(), findEncoding(part).orElse(""));
      final SaveMerger merger = new SaveMerger(writePlan, cursor, new XmlWriter(destination));
      merger.process();
      // Closing the StAX reader does not close the part stream, which the try block closes.
      reader.close();
      return merger;
    }
  }

  private void copyBytes(final String part, final OutputStream out) throws IOException {
    final boolean notXml = !partStore.isXmlPart(part);
    final byte[] buffer = new byte[BUFFER_SIZE];
    try (InputStream in = partStore.openPart(part)) {
      // Reads until end of stream at -1; the cancel check throws a ReadStop that save maps to a
      // cancelled result.
      int n = in.read(buffer);
      while (n >= 0) {
        ReadStop.checkCancelled(saveOptions::cancelRequested);
        if (notXml) {
          readTracker.charge(n);
        }
        out.write(buffer, 0, n);
        n = in.read(buffer);
      }
    }
  }
}
