// Stand-in for the maker's separate web library, which no registry serves: only the members
// that this library calls.
package id.devcode.web.domain.response;

import lombok.Builder;
import lombok.Getter;

@Builder
@Getter
public class MetaResponse {

    private int status;

    private int httpStatus;

    private String userMessage;

    private String message;

    private long serverDate;

}
