package network;

/**
 * Parser of the payment replies; DetallesPagoActivity only creates one and parses the receipt itself.
 */
public class PagosJsonParser {
}
