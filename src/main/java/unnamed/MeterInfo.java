package unnamed;

/**
 * What the meter shows: the fare, the extras, and the car status (3 hired, 4 time off,
 * 5 vacant).
 */
public class MeterInfo {
    private double money;
    private double extra;
    private int carStatus;

    public double getMoney() {
        return money;
    }

    public void setMoney(double money) {
        this.money = money;
    }

    public double getExtra() {
        return extra;
    }

    public void setExtra(double extra) {
        this.extra = extra;
    }

    public int getCarStatus() {
        return carStatus;
    }

    public void setCarStatus(int carStatus) {
        this.carStatus = carStatus;
    }
}
