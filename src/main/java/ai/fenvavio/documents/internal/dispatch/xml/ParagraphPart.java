package ai.fenvavio.documents.internal.dispatch.xml;

import ai.fenvavio.documents.format.handler.ConversionContext;
import ai.fenvavio.documents.format.handler.CopyGroup;
import ai.fenvavio.documents.format.handler.ElementHandler;
import ai.fenvavio.documents.format.handler.ElementInfo;
import ai.fenvavio.documents.format.handler.ElementPlacement;
import ai.fenvavio.documents.format.handler.ParagraphInsertion;
import ai.fenvavio.documents.format.handler.RunStyler;
import ai.fenvavio.documents.format.handler.SaveContext;
import ai.fenvavio.documents.format.handler.StateKey;
import ai.fenvavio.documents.format.handler.XmlChange;
import ai.fenvavio.documents.look.RunStyle;
import ai.fenvavio.documents.model.BlockKind;
import ai.fenvavio.documents.model.BlockSource;
import ai.fenvavio.documents.model.BlockWriter;
import ai.fenvavio.documents.model.Range;
import ai.fenvavio.documents.model.SilentExit;
import ai.fenvavio.documents.read.StandardReadRefusal;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.xml.namespace.QName;

/**
 * A generic {@link ElementHandler} that reads paragraph parts.
 * It opens a block of a {@link BlockKind} for each paragraph element and
 * reports its text and its {@link RunStyle} {@link Range}s to the
 * {@link BlockWriter}. Recognition and styling of runs is delegated to a
 * {@link RunStyler}. Paragraphs in a copy group are digested and compared
 * with the source paragraph of their group.
 */
public final class ParagraphPart implements ElementHandler {
    
	/**
	 * The element names that mark paragraphs.
	 */
	private final ParagraphInsertion.ParagraphNames elementName;

	/** The paragraph, run and text element tests of this part. */
	private final ParagraphInsertion context;
	
	/**
	 * The text each other element contributes, by element name.
	 */
	private final Map<QName, Function<ElementInfo,String>> transforms;

	/** The kind paragraphs of this part report unless the context declares one. */
	private final BlockKind defaultKind;

	/** The handler recognizing and styling runs of this part. */
	private final RunStyler runHandler;

	/** The paragraph and verification states, one record per part input. */
	private final StateKey<CopyChecker> paragraphs = StateKey.of("paragraphs of the part");

	/**
	 * One open paragraph.
	 */
	private static final class ParagraphBuilder {

		/** The writer the paragraph is reported to. */
		private final BlockWriter builder;

		/**
		 * The open runs of this paragraph, the top one is the innermost.
		 */
		private final Deque<RunFrame> runs = new ArrayDeque<>(1);

		/** The copy table this paragraph belongs to, null outside of copy groups. */
		private CopyTable group;

		/** The position of this paragraph within its copy group. */
		private int index;

		/** The position of a copy, 0 the source. */
		private int occurrence;

		/** The digest folded as content arrives. */
		private Digest digest;

		/**
		 * @param builder the writer the paragraph is reported to
		 */
		ParagraphBuilder(BlockWriter builder) {
			this.builder = builder;
		}

		/**
		 * Marks this paragraph a copy and starts folding the digest.
		 *
		 * @param group the copies of this paragraph
		 * @param index the position of this paragraph within its copy group
		 * @param occurrence the position of a copy, 0 the source
		 * @return this paragraph
		 */
		ParagraphBuilder startCopy(CopyTable group, int index, int occurrence) {
			this.group = group;
			this.index = index;
			this.occurrence = occurrence;
			this.digest = new Digest();
			return this;
		}

		/**
		 * Reports plain content text, folding it on copies.
		 *
		 * @param characters the content text
		 */
		void appendPlain(String characters) {
			builder.appendText(characters);
			if (digest != null) {
				digest.addPlain(characters);
			}
		}

		/**
		 * Reports inserted marker characters, folding them on copies.
		 *
		 * @param characters the marker text
		 */
		void appendMarked(String characters) {
			builder.addText(characters);
			if (digest != null) {
				digest.addMarked(characters);
			}
		}
	}

	/** One open run range of a paragraph. */
	private static final class RunFrame {

        /** The start of the range, before the run. */
        private final int start;
        
        /** The style accumulated so far. */
        private RunStyle style;

        /**
         * @param start the start of the range, before the run
         * @param style the style the run starts with
         */
        RunFrame(int start, RunStyle style) {
            this.start = start;
            this.style = style;
        }
    }

	/**
	 * The paragraphs of one copy group and their digests.
	 */
	private static final class CopyTable {

		/** The block index of each source paragraph. */
		private final List<Integer> indices = new ArrayList<>();

		/** The number of paragraphs seen so far for each copy occurrence. */
		private final Map<Integer, Integer> counts = new HashMap<>();

		/** The source digest for each position. */
		private final Map<Integer, byte[]> digests = new HashMap<>();
	}

	/**
	 * The state of this handler, one record per part input. It also checks
	 * that every copy has as many paragraphs as its source.
	 */
	private static final class CopyChecker implements ConversionContext.BeforeHook {

		/** The entered paragraphs, the top one receives the children. */
		private final Deque<ParagraphBuilder> builders = new ArrayDeque<>();

		/** The copy tables, by copy group. */
		private final Map<String, CopyTable> tables = new HashMap<>();

		/** Whether character data currently belongs to a text element. */
		private boolean inText;

		@Override
		public void run(ConversionContext context) {
			for (CopyTable copies : tables.values()) {
				for (Integer announced : copies.counts.values()) {
					// Integer is compared with int here, so it unboxes and compares values rather
					// than identities.
					if (announced != copies.indices.size()) {
						// A copy has a different number of paragraphs than its source.
						context.reportRefusal(StandardReadRefusal.UNEQUAL_COPIES);
					}
				}
			}
		}
	}

	/**
	 * @param context the actual context, which elements belong to this part
	 * @param defaultKind the kind paragraphs of this part report unless the
	 *        placement declares one
	 * @param runHandler the handler recognizing and styling runs
	 */
	public ParagraphPart(ParagraphInsertion context, BlockKind defaultKind,
			RunStyler runHandler) {
		this.elementName = context.paragraphs();
		this.context = context;
		this.transforms = context.inserted();
		this.defaultKind = defaultKind;
		this.runHandler = runHandler;
	}

	/** @return the state of this handler, created on first entry */
	private CopyChecker stateOf(ConversionContext context) {
		return context.getOrCreateState(paragraphs, CopyChecker::new);
	}

	@Override
    public boolean matches(ElementInfo element) {
        return true;
    }

	@Override
    public void apply(ElementInfo element, ConversionContext context) {
		CopyChecker checker = this.stateOf(context);
        QName name = element.qualifiedName();
        // A paragraph element opens a builder; nested paragraphs stack and the top one receives
        // children.
        if (name.equals(this.elementName.paragraph())) {
        	checker.builders.push(this.openParagraph(element, context, checker));
        	return;
        }
        if (checker.builders.isEmpty()) {
            // Elements outside of a paragraph are of no interest here.
            context.exitSilently(SilentExit.ELEMENT_SKIPPED);
            return;
        }
        if (this.context.matchesRun(name)) {
        	this.openRun(element, checker.builders.peek(), context);
        	return;
        }
        if (this.context.matchesText(name)) {
        	// The character data of the text element is reported as plain text.
        	checker.builders.peek().builder.addPart(element.value(), element.position(), 0);   		
			checker.inText = true;
			// Children of the text element are not dispatched here; onText delivers its
			// characters.
			context.finish();
			return;
        }
		// Outside of runs only direct children of the paragraph are read.
		if (checker.builders.peek().runs.isEmpty() && !this.matchesRoot(element)) {
			context.exitSilently(SilentExit.ELEMENT_SKIPPED);
			return;
		}
		ParagraphBuilder builder = checker.builders.peek();
		// Run styling is skipped in copy groups; content is still digested below.
		if (!context.currentPlacement().hasCopies()) {
			this.runHandler.onRun(element, builder.builder.textLength(), context);
		}
		// Every other element must have a transform for its name; its text counts as marker text
		// in the digest.
		builder.appendMarked(this.transforms.get(name).apply(element));
	}

	@Override
	public void onText(String characters, ConversionContext context) {
		// Character data outside of a text element is not reported.
        CopyChecker checker = this.stateOf(context);
		// Character data outside a text element is ignored, e.g. whitespace between runs.
		if (checker.inText) {
			checker.builders.peek().appendPlain(characters);
		}
	}

	@Override
    public void beforeElement(ElementInfo element, ConversionContext context) {
        QName name = element.qualifiedName();
        CopyChecker checker = this.stateOf(context);
        if (name.equals(this.elementName.paragraph())) {
        	// The paragraph closes at its end tag; copy checking needs the complete digest, so it
        	// runs only then.
        	ParagraphBuilder builder = checker.builders.pop();
        	builder.builder.close();
        	if (builder.group != null) {
        		verifyCopies(builder, context);
        	}
	        return;
        }
        if (!checker.builders.isEmpty() && this.context.matchesRun(name)) {
        	ParagraphBuilder builder = checker.builders.peek();
        	RunFrame range = builder.runs.pop();
        	// The run range spans from the length at open to the length at close, e.g. 5 to 9 for
        	// four new characters.
        	builder.builder.addRun(new Range(range.start, builder.builder.textLength()), range.style);
        	return;
        }
        if (this.context.matchesText(name)) {
        	checker.inText = false;
        }
	}

	@Override
	public void afterElement(ElementInfo element, ConversionContext context) {
		// Applies the style a child contributes to the innermost open run.
		ParagraphBuilder builder = this.stateOf(context).builders.peek();
		// A style applies only inside an open run; a null builder means no paragraph is open.
		if (builder != null && !builder.runs.isEmpty() && this.runHandler.matches(element)) {
			RunFrame range = builder.runs.peek();
			// Styles are applied in child order, each built on the style so far.
			range.style = this.runHandler.styleForContext(element, context)
					.apply(range.style);
		}
	}

	@Override
	public XmlChange rewriteChange(ElementInfo element, SaveContext context) {
		// Only elements the run handler matches are changed, everything else passes through as-is.
		return this.runHandler.matches(element)
				? this.runHandler.runChange(element, context)
				: XmlChange.EMPTY;
	}

	/**
	 * @param element the element under inspection
	 * @return whether the parent of the element is a paragraph element
	 */
	private boolean matchesRoot(ElementInfo element) {
		// The paragraph test compares the parent QName, namespace included.
		return element.parent().filter(this.elementName.paragraph()::equals).isPresent();
	}

	/**
	 * Opens a run range at the current end of the paragraph.
	 *
	 * @param element the run element to open a style range for
	 * @param context the builder the range is opened on
	 * @param conversion the conversion context
	 */
	private void openRun(ElementInfo element, ParagraphBuilder context,
			ConversionContext conversion) {
		// A nested run is refused; reportRefusal throws, so such a run is never opened.
		if (element.parent().filter(this.context::matchesRun).isPresent()) {
			// Runs must not be nested.
			conversion.reportRefusal(StandardReadRefusal.DAMAGED);
		}
		context.runs.push(new RunFrame(context.builder.textLength(), this.runHandler.baseStyle(conversion)));
	}

	/**
	 * Starts a new paragraph of the declared or defaulted kind. Paragraphs
	 * of a copy group are registered with their copy table: the source opens
	 * a new block, a copy reopens the block of its source.
	 *
	 * @param element the paragraph element
	 * @param conversion the conversion context
	 * @param checker the conversion state of this handler
	 * @return the new paragraph state
	 */
	private ParagraphBuilder openParagraph(ElementInfo element,
			ConversionContext conversion, CopyChecker checker) {
		ElementPlacement placement = conversion.currentPlacement();
		BlockSource source = BlockSource.atNamed(element.value(),
				element.position());
		BlockKind kind = placement.getKind().orElse(this.defaultKind);
		if (placement.getCopyGroup().isEmpty()) {
			return new ParagraphBuilder(conversion.currentModel().openBlock(kind, source));
		}
		CopyGroup group = placement.getCopyGroup().get();
		CopyTable copies = checker.tables.computeIfAbsent(group.id(),
				copyGroup -> new CopyTable());
		// Occurrence 0 is the source: it opens new blocks and records their indices for the
		// copies.
		if (group.copyCount() == 0) {
			BlockWriter writer = conversion.currentModel().openBlock(kind, source);
			copies.indices.add(writer.startIndex());
			return new ParagraphBuilder(writer)
					.startCopy(copies, copies.indices.size() - 1, group.copyCount());
		}
		// Copies count their paragraphs per occurrence, so the nth paragraph of each copy maps to
		// the nth source paragraph.
		int index = copies.counts.merge(group.copyCount(), 1, Integer::sum) - 1;
		if (index >= copies.indices.size()) {
			// The copy has more paragraphs than its source.
			conversion.reportRefusal(StandardReadRefusal.UNEQUAL_COPIES);
		}
		// reportRefusal throws, so index is within the source count here.
		return new ParagraphBuilder(conversion.currentModel()
				.openBodyBlock(copies.indices.get(index), source))
				.startCopy(copies, index, group.copyCount());
	}

	/**
	 * Completes the digest of a copy group paragraph: the source stores it,
	 * a copy compares it with the source.
	 */
	private static void verifyCopies(ParagraphBuilder builder,
			ConversionContext context) {
		// Finishing resets the digest; this runs once per paragraph, at its end tag.
		byte[] digest = builder.digest.finish();
		if (builder.occurrence == 0) {
			// The source stores its digest first; copies are assumed to close after their source.
			builder.group.digests.put(builder.index, digest);
		} else if (!Arrays.equals(digest, builder.group.digests.get(builder.index))) {
			// The copy reports different content than its source.
			context.reportRefusal(StandardReadRefusal.UNEQUAL_COPIES);
		}
	}
}
