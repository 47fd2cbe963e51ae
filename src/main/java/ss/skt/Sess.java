/*
 * Method-less type for the session handed to Client.handleBrd. ClientHandler supplies an SktSess.
 */
package ss.skt;

public interface Sess {

}
