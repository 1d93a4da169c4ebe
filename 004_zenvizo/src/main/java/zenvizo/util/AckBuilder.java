package zenvizo.util;

public interface AckBuilder {
	public byte[] buildResponse(String status, String sessionId, boolean isWebSocket);
}
