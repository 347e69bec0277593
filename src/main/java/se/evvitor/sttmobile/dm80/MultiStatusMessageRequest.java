package se.evvitor.sttmobile.dm80;

/**
 * StatusMessageRequest XML containing multiple requests wrapped into one request
 */
public class MultiStatusMessageRequest extends Request {

	StatusMessageRequest[] statusMessageRequest;

	/**
	 * <StatusMessageRequestList>
	 *	 Many <StatusMessageRequest>
	 * </StatusMessageRequestList>
	 *
	 * @param statusMessageRequest
	 *  	The StatusMessageRequests
	 */
	public MultiStatusMessageRequest(StatusMessageRequest[] statusMessageRequest){
		this.statusMessageRequest=statusMessageRequest;
	}

	/**
	 * getting all the statusMessageRequests into one xmlmessage wrapped in one StatusMessageRequestList
	 */
	@Override
	public String getData() {
		StringBuilder sb = new StringBuilder("<StatusMessageRequestList>");
		for (int i = 0; i < statusMessageRequest.length; i++) {
			StatusMessageRequest request = statusMessageRequest[i];
			sb.append(request.getData());
		}
		sb.append("</StatusMessageRequestList>");
		return sb.toString();
	}
}
