package com.ai.bayes.model;

/**
 * An immutable pair of two values, read through the public fields fst and snd.
 */
public class Pair<A, B> {

	public final A fst;
	public final B snd;

	public Pair(A fst, B snd) {
		this.fst = fst;
		this.snd = snd;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Pair))
			return false;
		Pair<?, ?> p = (Pair<?, ?>) o;
		// Null-aware, so two Pairs of nulls are equal. Only the values are compared, not the type
		// parameters.
		return java.util.Objects.equals(fst, p.fst) && java.util.Objects.equals(snd, p.snd);
	}

	@Override
	public int hashCode() {
		// Built from the same two fields as equals, so equal pairs hash alike.
		return java.util.Objects.hash(fst, snd);
	}

	@Override
	public String toString() {
		return "Pair[" + fst + "," + snd + "]";
	}
}
