package hmi.network.sql_lite;

/**
 * Value of the ::inet cast: an IPv4 address with an optional prefix length, e.g. 10.0.0.1/24.
 * Addresses are ordered by their numeric value; integers are added to or subtracted from it.
 */
public class IPv4InterfaceAddress {

    private final long address;
    private final int prefix;

    public IPv4InterfaceAddress(String text) {
        final String s = text.trim();
        final int slash = s.indexOf('/');
        // The limit -1 keeps empty trailing parts, so "10.0.0." yields four parts and parseInt
        // then throws on the empty one.
        final String[] parts = (slash < 0 ? s : s.substring(0, slash)).split("\\.", -1);
        if (parts.length != 4) {
            throw new IllegalArgumentException(text);
        }
        long a = 0;
        for (String part : parts) {
            final int b = Integer.parseInt(part);
            if (b < 0 || b > 255) {
                throw new IllegalArgumentException(text);
            }
            a = (a << 8) | b;
        }
        this.address = a;
        this.prefix = slash < 0 ? -1 : Integer.parseInt(s.substring(slash + 1));
        // A slash needs a prefix from 0 to 32.
        if (prefix > 32 || slash >= 0 && prefix < 0) {
            throw new IllegalArgumentException(text);
        }
    }

    private IPv4InterfaceAddress(long address, int prefix) {
        if (address < 0 || address > 0xffffffffL) {
            throw new IllegalArgumentException("Address out of range: " + address);
        }
        this.address = address;
        this.prefix = prefix;
    }

    public IPv4InterfaceAddress plus(Integer n) {
        return new IPv4InterfaceAddress(address + n, prefix);
    }

    public IPv4InterfaceAddress minus(Integer n) {
        return new IPv4InterfaceAddress(address - n, prefix);
    }

    /**
     * Number of addresses between the two, negative when other is the higher one.
     */
    public Long minus(IPv4InterfaceAddress other) {
        return address - other.address;
    }

    public boolean lessOrEqual(IPv4InterfaceAddress other) {
        return address <= other.address;
    }

    public boolean greatorOrEqual(IPv4InterfaceAddress other) {
        return address >= other.address;
    }

    public boolean lessThen(IPv4InterfaceAddress other) {
        return address < other.address;
    }

    public boolean greatorThen(IPv4InterfaceAddress other) {
        return address > other.address;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof IPv4InterfaceAddress && ((IPv4InterfaceAddress) obj).address == address
                && ((IPv4InterfaceAddress) obj).prefix == prefix;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(address) * 31 + prefix;
    }

    @Override
    public String toString() {
        // No mask is needed on the top octet, since the address never exceeds 32 bits.
        final String s = (address >> 24) + "." + ((address >> 16) & 0xff) + "." + ((address >> 8) & 0xff) + "." + (address & 0xff);
        return prefix < 0 ? s : s + "/" + prefix;
    }
}
