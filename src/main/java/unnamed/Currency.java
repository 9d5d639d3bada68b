package unnamed;

/**
 * A currency the fleet takes, e.g. {"iso": "CAD", "symbol": "$"}.
 */
public class Currency {
    private String iso;
    private String symbol;

    public String getIso() {
        return iso;
    }

    public void setIso(String iso) {
        this.iso = iso;
    }

    public String getSymbol() {
        return symbol;
    }

    public void setSymbol(String symbol) {
        this.symbol = symbol;
    }
}
