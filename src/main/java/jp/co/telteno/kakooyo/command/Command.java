package jp.co.telteno.kakooyo.command;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import jp.co.telteno.kakooyo.lib.CallbackHolder;
import jp.co.telteno.kakooyo.lib.PropertyBag;

/**
 * One queued request: a type (an enum ordinal of its owner), positional arguments, a step counter
 * that its handler advances, a bag for values kept between steps, and the callback to fire.
 */
public class Command {
	private static final AtomicInteger lastId = new AtomicInteger();

	public final int id = lastId.incrementAndGet();
	public int type;
	public int step;
	public CallbackHolder callback;
	public PropertyBag data = new PropertyBag();
	private final List<Object> args = new ArrayList<Object>();
	private final List<Integer> returnSteps = new ArrayList<Integer>();

	public static Command create(int type) {
		Command command = new Command();
		command.type = type;
		return command;
	}

	public void addArg(Object value) {
		args.add(value);
	}

	/**
	 * An index past the last argument gives null.
	 */
	public Object getArg(int index) {
		return index < args.size() ? args.get(index) : null;
	}

	/**
	 * Jumps to a subroutine at the given step; returnCall goes back to the step after this one.
	 */
	public void call(int subroutineStep) {
		returnSteps.add(step + 1);
		step = subroutineStep;
	}

	public void returnCall() {
		step = returnSteps.remove(returnSteps.size() - 1);
	}
}
