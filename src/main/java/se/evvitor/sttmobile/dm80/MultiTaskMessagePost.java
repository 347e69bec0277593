package se.evvitor.sttmobile.dm80;

/**
 * Xml message to work with multiple task messages.
 */
public class MultiTaskMessagePost extends Post {

	TaskMessagePost[] taskMessages;

	public MultiTaskMessagePost(TaskMessagePost[] tasks) {
		this.taskMessages = tasks;
	}

	/**
	 * Both methods return null; the task messages are not turned into XML here.
	 */
	@Override
	public String getData() {
		return null;
	}

	@Override
	public String getDataToCompare() {
		return null;
	}

}
