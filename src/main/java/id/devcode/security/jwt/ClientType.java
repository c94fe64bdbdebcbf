/*
 * Lists the three client categories WEB, MOBILE and UNKNOWN.
 */
package id.devcode.security.jwt;

public enum ClientType {
    WEB,
    MOBILE,
    UNKNOWN
}
