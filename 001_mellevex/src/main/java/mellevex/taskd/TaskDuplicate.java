package mellevex.taskd;

/**
 * The identity of a Collapsible task: waiting tasks with the same id are collapsed into one run.
 */
public class TaskDuplicate
{
	final String m_id;
	final int m_mode;

	/**
	 * @param id the identity shared by duplicate tasks
	 * @param mode the way of collapsing, 0 at all callers: the duplicates are removed
	 */
	public TaskDuplicate(String id, int mode)
	{
		m_id = id;
		m_mode = mode;
	}
}
