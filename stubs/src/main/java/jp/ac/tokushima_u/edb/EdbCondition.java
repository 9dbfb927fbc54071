// Part of the stand-in replacement of the missing jp.ac.tokushima_u library.
package jp.ac.tokushima_u.edb;

public abstract class EdbCondition {
	public abstract boolean matches(EdbTuple t);
}
