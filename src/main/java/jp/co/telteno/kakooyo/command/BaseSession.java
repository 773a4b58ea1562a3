package jp.co.telteno.kakooyo.command;

import java.util.ArrayList;
import java.util.List;

/**
 * A queue of commands without a thread of its own: its owner calls process() on each pass, and
 * the handler of the command at the head hands it back with finish() when it is done.
 */
public class BaseSession {
	private final List<Command> commands = new ArrayList<Command>();

	public void process() {
	}

	public void post(Command command) {
		synchronized (commands) {
			commands.add(command);
		}
	}

	public void finish(Command command) {
		synchronized (commands) {
			commands.remove(command);
		}
	}

	/**
	 * An index past the last command gives null.
	 */
	public Command get(int index) {
		synchronized (commands) {
			return index < commands.size() ? commands.get(index) : null;
		}
	}

	public Command findById(int id) {
		synchronized (commands) {
			for (Command command : commands) {
				if (command.id == id) return command;
			}
			return null;
		}
	}

	public Command findByType(int type) {
		synchronized (commands) {
			for (Command command : commands) {
				if (command.type == type) return command;
			}
			return null;
		}
	}

	public int size() {
		synchronized (commands) {
			return commands.size();
		}
	}

	public boolean isBusy() {
		return size() > 0;
	}
}
