package zenvizo.acp.tunneling;

/**
 * The layout of an ACP (ALPAGE) frame: a 12 byte header (raw length int, element count,
 * type, flags and a filler short), then the elements, each a length short, a type short
 * and its data followed by one or two '\0'. The low byte of the type is the type of the
 * message, the high byte the type of the next one.
 */
interface AcpConstants {

    int HEADER_LENGTH = 12;

    /** a frame larger than this is refused */
    int MAX_FRAME = 64 * 1024 * 1024;

    /** element type bit: the value is null, no data follows */
    int NULL_FLAG = 0x0100;
    /** element type bit: the data is followed by two '\0' instead of one */
    int ODD_FLAG = 0x0200;

    /** element type of the session id returned by the server */
    char SESSION_ID = 'S';

    /** message types */
    int MSG_LOGOUT = 5;
    int MSG_DATA_END = 6;
    int MSG_STATUS_END = 7;
    int MSG_CALL = 10;
    int MSG_CALL_DATA = 11;
    int MSG_ERROR = 12;

    /** next message types announcing that the server goes on sending */
    int NEXT_RECEIVE = 3;
    int NEXT_RECEIVE_MORE = 4;

    /** position of the service name in a login call */
    int CALL_SERVICE = 6;
}
