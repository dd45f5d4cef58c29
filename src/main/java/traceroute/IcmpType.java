/*
 * Maps integer codes to constants through a table built once when the class loads. fromCode
 * returns null for a code with no constant rather than Unknown: fromCode(5) gives null, while
 * fromCode(-1) gives Unknown.
 */
package traceroute;

import java.util.HashMap;
import java.util.Map;

public enum IcmpType {
    EchoRequest(0),
    EchoReply(1),
    TTLExpired(2),
    Unknown(-1),
    ;
    private final int code;
    IcmpType(int i) {
        code = i;
    }

    private static final Map lookup = new HashMap();
    static {
        for (IcmpType icmpType : IcmpType.values())
            lookup.put(icmpType.code, icmpType);
    }

    public static IcmpType fromCode(int code) {
        return (IcmpType) lookup.get(code);
    }
}
