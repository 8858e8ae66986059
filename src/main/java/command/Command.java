package command;

/**
 * A queued piece of work: the argument holders the services pass around (SearchParams, FetchTask,
 * Record ...) are commands.
 */
public interface Command {
}
