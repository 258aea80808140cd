/*
 * Groups generic single-method callback interfaces that take one to five typed arguments, and each
 * returns a boolean to its caller.
 */
package com.obmetra.callbacks;

public class VisitorPattern {
	/**
	 * Each arity gets its own interface so every argument keeps its own generic type.
	 */
	public static interface Args1<Arg0> { boolean visit(Arg0 arg0); }
	public static interface Args2<Arg0, Arg1> { boolean visit(Arg0 arg0, Arg1 arg1); }
	public static interface Args3<Arg0, Arg1, Arg2> { boolean visit(Arg0 arg0, Arg1 arg1, Arg2 arg2); }
	public static interface Args4<Arg0, Arg1, Arg2, Arg3> { boolean visit(Arg0 arg0, Arg1 arg1, Arg2 arg2, Arg3 arg3); }
	public static interface Args5<Arg0, Arg1, Arg2, Arg3, Arg4> { boolean visit(Arg0 arg0, Arg1 arg1, Arg2 arg2, Arg3 arg3, Arg4 arg4); }
}
