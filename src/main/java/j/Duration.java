/*
 * Immutable time span stored as whole seconds plus a nanosecond part kept in 0 to 999,999,999. A
 * negative span therefore borrows from the seconds: -1.5 s is stored as (-2, 500000000). Every
 * factory normalizes its input and goes through create, which returns the shared ZERO for (0, 0);
 * toString relies on that identity. Serialization goes through writeReplace to a Ser delegate that
 * calls writeExternal and readExternal.
 */
package j$.time;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.math.BigInteger;

public final class Duration implements Comparable<Duration>, Serializable {
    public static final Duration ZERO = new Duration(0L, 0);
    private static final BigInteger BI_NANOS_PER_SECOND = BigInteger.valueOf(1000000000);
    private static final long serialVersionUID = 3078945930695997490L;
    private final int nanos;
    private final long seconds;

    private Duration(long seconds, int nanos) {
        this.seconds = seconds;
        this.nanos = nanos;
    }

    private static Duration create(long seconds, int nanosAdjustment) {
        // Because nanos is never negative here, the OR is zero only when both parts are zero.
        if ((seconds | ((long) nanosAdjustment)) == 0) {
            return ZERO;
        }
        return new Duration(seconds, nanosAdjustment);
    }

    public static Duration ofSeconds(long seconds) {
        return create(seconds, 0);
    }

    public static Duration ofSeconds(long seconds, long nanoAdjustment) {
        // floorDiv and floorMod carry the adjustment into the seconds: ofSeconds(3, -1) gives (2,
        // 999999999). addExact throws ArithmeticException on overflow.
        return create(Math.addExact(seconds, Math.floorDiv(nanoAdjustment, 1000000000)), (int) Math.floorMod(nanoAdjustment, 1000000000));
    }

    public static Duration ofMillis(long millis) {
        int mos;
        long secs = millis / 1000;
        int remainder = (int) (millis % 1000);
        // Java division truncates toward zero, so a negative remainder borrows a second. For -1500
        // ms: secs is -1 and remainder is -500, which becomes (-2, 500000000).
        if (remainder < 0) {
            mos = remainder + 1000;
            secs--;
        } else {
            mos = remainder;
        }
        return create(secs, mos * 1000000);
    }

    public static Duration ofNanos(long nanos) {
        long secs = nanos / 1000000000;
        int nos = (int) (nanos % 1000000000);
        if (nos < 0) {
            nos = (int) (((long) nos) + 1000000000);
            secs--;
        }
        return create(secs, nos);
    }

    public long getSeconds() {
        return this.seconds;
    }

    public int getNano() {
        return this.nanos;
    }

    public boolean isZero() {
        return (this.seconds | ((long) this.nanos)) == 0;
    }

    public boolean isNegative() {
        return this.seconds < 0;
    }

    public long toMillis() {
        long secs = this.seconds;
        long mos = (long) this.nanos;
        if (secs < 0) {
            secs++;
            mos -= 1000000000;
        }
        // For a negative span one second is given back: (-2, 500000000) becomes -1 s and
        // -500000000 ns, which gives -1000 + -500 = -1500 ms. Overflow throws ArithmeticException.
        return Math.addExact(Math.multiplyExact(secs, 1000), mos / 1000000);
    }

    public int compareTo(Duration otherDuration) {
        int cmp = Long.compare(this.seconds, otherDuration.seconds);
        if (cmp != 0) {
            return cmp;
        }
        // The nanos difference fits in an int because both values lie in 0 to 999,999,999.
        return this.nanos - otherDuration.nanos;
    }

    public boolean equals(Object otherDuration) {
        if (this == otherDuration) {
            return true;
        }
        if (!(otherDuration instanceof Duration)) {
            return false;
        }
        Duration other = (Duration) otherDuration;
        if (this.seconds != other.seconds || this.nanos != other.nanos) {
            return false;
        }
        return true;
    }

    public int hashCode() {
        long secs = this.seconds;
        return ((int) (secs ^ (secs >>> 32))) + (this.nanos * 51);
    }

    public String toString() {
        if (this == ZERO) {
            return "PT0S";
        }
        long secs = this.seconds;
        // A negative span with a fraction prints its truncated second plus the fraction, for
        // example (-1, 500000000) prints PT-0.5S and (-2, 500000000) prints PT-1.5S.
        if (secs < 0 && this.nanos > 0) {
            secs++;
        }
        long hours = secs / 3600;
        int mins = (int) ((secs % 3600) / 60);
        int secsOfMinute = (int) (secs % 60);
        StringBuilder buf = new StringBuilder(24);
        buf.append("PT");
        if (hours != 0) {
            buf.append(hours).append('H');
        }
        if (mins != 0) {
            buf.append(mins).append('M');
        }
        // A whole number of hours or minutes stops here, for example 3600 s gives PT1H, while 90 s
        // goes on to PT1M30S.
        if (secsOfMinute == 0 && this.nanos == 0 && buf.length() > 2) {
            return buf.toString();
        }
        if (this.seconds < 0 && this.nanos > 0 && secsOfMinute == 0) {
            buf.append("-0");
        } else {
            buf.append(secsOfMinute);
        }
        if (this.nanos > 0) {
            // The fraction is padded to nine digits behind a leading 1, which is later overwritten
            // by the dot. For 500000000 the code appends 1500000000, trims the trailing zeros to
            // 15, and turns the 1 into '.'.
            int pos = buf.length();
            if (this.seconds < 0) {
                buf.append(2000000000L - this.nanos);
            } else {
                buf.append(1000000000 + ((long) this.nanos));
            }
            while (buf.charAt(buf.length() - 1) == '0') {
                buf.setLength(buf.length() - 1);
            }
            buf.setCharAt(pos, '.');
        }
        buf.append('S');
        return buf.toString();
    }

    /**
     * Rejecting direct reads means instances come back only through the Ser delegate.
     */
    private void readObject(ObjectInputStream s) throws InvalidObjectException {
        throw new InvalidObjectException("Deserialization via serialization delegate");
    }

    private Object writeReplace() {
        return new Ser((byte) 1, this);
    }

    void writeExternal(DataOutput out) throws IOException {
        out.writeLong(this.seconds);
        out.writeInt(this.nanos);
    }

    static Duration readExternal(DataInput in) throws IOException {
        // The value goes through ofSeconds, so stream data is normalized and a zero span yields
        // ZERO.
        return ofSeconds(in.readLong(), in.readInt());
    }
}
