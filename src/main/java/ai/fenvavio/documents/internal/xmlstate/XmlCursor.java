package ai.fenvavio.documents.internal.xmlstate;

import ai.fenvavio.documents.format.handler.ElementHandler;
import ai.fenvavio.documents.format.handler.ElementInfo;
import ai.fenvavio.documents.internal.dispatch.HandlerRegistry;
import ai.fenvavio.documents.internal.read.ReadStop;
import ai.fenvavio.documents.read.StandardReadRefusal;

import java.util.Optional;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamReader;

/**
 * Owns the stack of open elements of an XML walk and resolves the handler of
 * each element. The cursor does not read on its own: the consumer drives the
 * `XMLStreamReader` and announces each event here. The resolver never sees the
 * `XMLStreamReader` itself. It resolves through an {@link ElementInfo} view
 * that this cursor keeps up to date on every element step instead of
 * allocating one per element.
 */
public final class XmlCursor {
    
	/**
	 * The size of the element stacks; pushing beyond 256 open elements
	 * refuses the read as damaged.
	 */
	public static final int MAX_DEPTH = 257;

	/** The outcome of announcing one element to {@link #step()}. */
	public sealed interface Step permits Step.Found, Step.Inherited, Step.Absent {
		/**
		 * The element declared a handler of its own.
		 *
		 * @param handler the handler frame the element declared
		 */
		record Found(ElementHandler handler) implements Step {}
		/**
		 * The element inherits the handler of an enclosing element.
		 *
		 * @param handler the inherited handler frame
		 */
		record Inherited(ElementHandler handler) implements Step {}
		/** The element has no matching handler. */
		record Absent() implements Step {}
	}

	/** The shared cached outcome for an element without handler. */
	private static final Step EMPTY_STEP = new Step.Absent();

	/** The reader the handlers read attributes and the text content from. */
	private final XMLStreamReader reader;

	/** The reused element view, updated on every {@link #step()}. */
	private final XmlElement element;

	/** The resolver handlers are taken from. */
	private final HandlerRegistry resolver;

	/** The name of the part being read. */
	private final String partName;

	/** The qualified names of open elements, by depth. */
	private final QName[] names = new QName[MAX_DEPTH];

	/** The positions at which open elements started, by depth. */
	private final int[] startLevels = new int[MAX_DEPTH];

	/** The active handler frame in scope, by depth. */
	private final ElementHandler[] frames = new ElementHandler[MAX_DEPTH];

	/** Whether an element declared its own handler, by depth. */
	private final boolean[] matched = new boolean[MAX_DEPTH];

	/** The stack size, 0 without open elements. */
	private int depth;

	/** The position of the latest pushed element, counting every element from 0; -1 before the first. */
	private int level = -1;

	/**
	 * Creates a cursor over `reader`.
	 *
	 * @param reader the reader to track
	 * @param elementPart the part name the element view reports
	 * @param resolver the resolver handlers are taken from
	 * @param partName the name of the part being read
	 */
	public XmlCursor(XMLStreamReader reader, String elementPart,
			HandlerRegistry resolver, String partName) {
		this.reader = reader;
		this.element = new XmlElement(reader, elementPart);
		this.resolver = resolver;
		this.partName = partName;
	}

	/**
	 * Pushes one element onto the stack, inheriting the handler frame.
	 *
	 * @throws ReadStop a refusal when the {@link #MAX_DEPTH} depth limit is exceeded
	 */
	public void push() {
		// Index 0 stays empty as the sentinel for the root's parent and inherited frame, so 257
		// slots hold at most 256 open elements; pushing a 257th refuses the read as damaged.
		if (depth == MAX_DEPTH - 1) {
			throw new ReadStop(StandardReadRefusal.DAMAGED);
		}
		depth++;
		// The level counts every element ever pushed and never decreases on pop, so it gives a
		// document-order position, e.g. the third element read has level 2.
		level++;
		names[depth] = reader.getName();
		startLevels[depth] = level;
		// A new element starts with its parent's handler frame; step replaces it only when the
		// element declares its own.
		frames[depth] = frames[depth - 1];
		// The flag must be reset because the slot may still hold the value of an earlier sibling
		// at this depth.
		matched[depth] = false;
	}

	/**
	 * Resolves the element currently open, reporting its name, context and level.
	 * The part root is treated as a parentless element like every other.
	 *
	 * @return a found handler, an inherited one or nothing
	 */
	public Step step() {
		// names[0] is never written, so the part root reports a null parent like any parentless
		// element; attributes are visible only during this resolution.
		element.update(names[depth], names[depth - 1], level, true);
		Optional<ElementHandler> handler = resolver.findHandler(partName, names[depth], element);
		if (handler.isPresent()) {
			frames[depth] = handler.get();
			matched[depth] = true;
			return new Step.Found(handler.get());
		}
		// The shared Absent instance avoids an allocation for every element without a handler.
		return frames[depth] == null ? EMPTY_STEP : new Step.Inherited(frames[depth]);
	}

	/** @return the handler frame in scope for the element at the current depth */
	public Optional<ElementHandler> currentFrame() {
		return Optional.ofNullable(frames[depth]);
	}

	/** @return the handler the element at the current depth declared */
	public Optional<ElementHandler> matchedFrame() {
		// Only a handler this element declared itself is returned, not one inherited from an
		// ancestor.
		return matched[depth] ? Optional.of(frames[depth]) : Optional.empty();
	}

	/**
	 * The element view as last updated. Like all element data it is valid
	 * only for the current callback: a streaming read reuses it for the next
	 * element.
	 *
	 * @return the reused element view
	 */
	public ElementInfo metadata() {
		return element;
	}

	/**
	 * The element view updated for the element currently open, with the
	 * position it started at and without attribute access. Like all element
	 * data it is valid only for the current callback: a streaming read reuses
	 * the view for the next element.
	 *
	 * @return the reused, updated element view
	 */
	public ElementInfo attributes() {
		// This reports the element's start position rather than the latest level, since later
		// children may have advanced the level, and hides attributes because the reader may no
		// longer be on the start tag.
		element.update(names[depth], names[depth - 1], startLevels[depth], false);
		return element;
	}

	/** Pops the current element. */
	public void pop() {
		// Slots above the new depth are left as they are; push overwrites all four arrays before
		// they are read again.
		depth--;
	}

	/** @return the open element depth */
	public int getDepth() {
		return depth;
	}

	/** @return the position of the latest pushed element */
	public int getLevel() {
		return level;
	}

	/** @return the qualified name of the current element */
	public QName getName() {
		return names[depth];
	}
	
	/**
     * The part name the element view reports.
     *
     * @return the part name of the element view
     */
    public String getPartName() {
    	// This returns the element part name given at construction, which may differ from the
    	// partName used for resolution.
    	return element.value();
    }

	/** @return the reader the cursor tracks */
	public XMLStreamReader getReader() {
		return reader;
	}
}
