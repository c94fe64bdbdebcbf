/*
 * Extends the request details Spring Security records for an authentication with the raw
 * User-Agent header and a client type that is derived from that header once, at construction.
 * toString appends both values to the inherited details.
 */
package id.devcode.security.jwt;

import jakarta.servlet.http.HttpServletRequest;

import lombok.Getter;

import org.springframework.http.HttpHeaders;
import org.springframework.security.web.authentication.WebAuthenticationDetails;

@Getter
public class CustomJwtAuthenticationDetails extends WebAuthenticationDetails {

    private final String userAgent;

    private final ClientType clientType;

    public CustomJwtAuthenticationDetails(HttpServletRequest request) {
        super(request);
        this.userAgent = request.getHeader(HttpHeaders.USER_AGENT);
        // A missing header gives UNKNOWN. Otherwise an agent containing "Mobi" or "Android" is
        // MOBILE, and every other agent, even an empty one, is WEB.
        if (userAgent == null) {
            this.clientType = ClientType.UNKNOWN;
        } else if (userAgent.contains("Mobi") || userAgent.contains("Android")) {
            this.clientType = ClientType.MOBILE;
        } else {
            this.clientType = ClientType.WEB;
        }
    }

    @Override
    public String toString() {
        return super.toString() + " [UserAgent=" + userAgent + ", ClientType=" + clientType + "]";
    }

}
