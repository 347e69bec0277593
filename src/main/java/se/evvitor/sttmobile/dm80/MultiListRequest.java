/*
 * Joins several ListRequest entries into one RequestData message with one Request element per
 * array entry, in array order; only each entry's type, key and value are read, escaped with
 * ListRequest.escapeXml, so its param is not written.
 */
package se.evvitor.sttmobile.dm80;

public class MultiListRequest extends Request {

	/**
	 * <RequestData>
	 * 		<RequestList>
	 * 			<Request>
	 * 				<Type>Customer</Type>
	 * 				<Key>CustomerNr</Key>
	 * 				<Value>1006</Value>
	 * 			</Request>
	 * 			<Request>
	 * 				<Type>Customer</Type>
	 * 				<Key>CustomerNr</Key>
	 * 				<Value>2006</Value>
	 * 			</Request>
	 * 		</RequestList>
	 * </RequestData>
	 */
	ListRequest[] listRequests;
	
	public MultiListRequest(ListRequest[] listRequests) {
		this.listRequests = listRequests;
	}

	@Override
	public String getData() {
		StringBuilder sb = new StringBuilder("<RequestData><RequestList>");
		// An empty array yields an empty RequestList element.
		for (int i = 0; i < listRequests.length; i++) {
			ListRequest request = listRequests[i];
			sb.append("<Request><Type>").append(ListRequest.escapeXml(request.type)).append("</Type><Key>").append(ListRequest.escapeXml(request.key)).append("</Key><Value>").append(ListRequest.escapeXml(request.value)).append("</Value></Request>");
		}
		sb.append("</RequestList></RequestData>");
		return sb.toString();
	}
}
