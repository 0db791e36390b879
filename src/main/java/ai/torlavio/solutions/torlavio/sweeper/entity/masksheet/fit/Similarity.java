package ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.fit;

import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.PagePoint;

import java.util.List;

/**
 * Przekształcenie podobieństwa: <em>obrót o {@code angleDeg} stopni, skalowanie
 * o {@code scale}, przesunięcie o {@code (dx, dy)}</em>, liczone wokół narożnika (0, 0).
 */
record Similarity(double angleDeg, double scale, double dx, double dy) {

	private static final PagePoint CORNER = new PagePoint(0, 0);

	static Similarity identity() {
		return new Similarity(0, 1, 0, 0);
	}

	/** Obrót kartki o 90° wokół {@code corner}, z przesunięciem o {@code paperHeight}. */
	static Similarity paperTurn(PagePoint corner, double paperHeight, double aspect) {
		// Shifts the corner to the origin, applies the 90° turn with a shift of paperHeight along
		// x, then shifts back; the order matters because each step's shift is carried through the
		// next step's rotation.
		return new Similarity(0, 1, -corner.x(), -corner.y())
			.then(new Similarity(90, 1, paperHeight, 0), aspect)
			.then(new Similarity(0, 1, corner.x(), corner.y()), aspect);
	}

	/** To samo przekształcenie, wzięte wprost z liczb {@code transform}. */
	static Similarity atCorner(GroupTransform transform) {
		return new Similarity(transform.angleDeg(), transform.scale(), transform.dx(), transform.dy());
	}

	GroupTransform asCornerTransform() {
		return asTransform().tidied();
	}

	private GroupTransform asTransform() {
		return new GroupTransform(dx, dy, angleDeg, scale);
	}

	/** Samo przesunięcie. */
	static Similarity shift(double dx, double dy) {
		return new Similarity(0, 1, dx, dy);
	}

	/** Skalowanie o {@code factor} wokół punktu {@code anchor}. */
	static Similarity scaleAbout(PagePoint anchor, double factor) {
		return new Similarity(0, factor,
			anchor.x() - factor * anchor.x(), anchor.y() - factor * anchor.y());
	}

	/**
	 * Podobieństwo o obrocie i skali {@code transform}, przesunięte tak, że {@code target}
	 * trafia tam, gdzie przenosi go {@code transform} liczone wokół tego punktu.
	 */
	static Similarity of(GroupTransform transform, PagePoint target, double aspect) {
		// Rotates and scales the target about (0, 0) with no shift, so the shift below can be
		// measured from where the target lands.
		PagePoint m = new Similarity(transform.angleDeg(), transform.scale(), 0, 0).apply(target, aspect);
		// Chooses the shift so that the target ends up at its own position plus (transform.dx,
		// transform.dy), the rotation and scale then acting about the target instead of the
		// corner.
		return new Similarity(transform.angleDeg(), transform.scale(),
			target.x() - m.x() + transform.dx(), target.y() - m.y() + transform.dy());
	}

	/**
	 * To samo przekształcenie jako {@link GroupTransform} liczone wokół {@code anchor}:
	 * obrót i skala bez zmian, przesunięcie to droga, którą przebywa {@code anchor}.
	 */
	GroupTransform about(PagePoint anchor, double aspect) {
		PagePoint m = apply(anchor, aspect);
		return new GroupTransform(m.x() - anchor.x(), m.y() - anchor.y(), angleDeg, scale);
	}

	/** Przekłada punkt, obracając i skalując wokół narożnika (0, 0). */
	PagePoint apply(PagePoint point, double aspect) {
		return new GroupTransform(dx, dy, angleDeg, scale)
			.applyTo(List.of(point), CORNER, aspect).get(0);
	}

	/** Jak {@link #apply}, ale bez przesunięcia — dla wektorów. */
	PagePoint carry(double vx, double vy, double aspect) {
		return new Similarity(angleDeg, scale, 0, 0).apply(new PagePoint(vx, vy), aspect);
	}

	/** Złożenie: najpierw {@code this}, potem {@code next}. */
	Similarity then(Similarity next, double aspect) {
		// The shift of this transform is rotated and scaled by next, but not shifted by it, before
		// next's own shift is added.
		PagePoint t = next.carry(dx, dy, aspect);
		return new Similarity(
			angleDeg + next.angleDeg,
			scale * next.scale,
			t.x() + next.dx,
			t.y() + next.dy);
	}

	/** Czy to przekształcenie niemal równa się drugiemu. */
	boolean nearly(Similarity other) {
		return asTransform().nearly(other.asTransform());
	}

	/** Przekształcenie odwrotne. */
	Similarity inverse(double aspect) {
		// Undoes the shift in the inverted frame; with angle 0 and scale 2, a shift of (4, 0)
		// becomes (-2, 0).
		PagePoint t = new Similarity(-angleDeg, 1 / scale, 0, 0).carry(dx, dy, aspect);
		// Division gives an infinite scale when scale is 0, so only non-zero scales can be
		// inverted.
		return new Similarity(-angleDeg, 1 / scale, -t.x(), -t.y());
	}
}
