package mellevex.taskd;

import java.util.Properties;

/**
 * A task whose waiting duplicates are run only once: when the task runner picks such a task, it removes the other
 * waiting tasks with the same TaskDuplicate id.
 */
public interface Collapsible
{
	/**
	 * @return the identity of the task given by its parsed arguments, or null when it has no duplicates
	 */
	TaskDuplicate getDuplicateID(Properties params);
}
