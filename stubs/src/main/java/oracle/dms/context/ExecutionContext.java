/*
 * Plain stand-in for the host's DMS context library (not served by any registry): an execution
 * context whose ECID is generated when the context is made.
 */
package oracle.dms.context;

import java.util.UUID;

public class ExecutionContext {

    private final String ecid = UUID.randomUUID().toString();

    public String getECID() {
        return ecid;
    }
}
