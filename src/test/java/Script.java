import java.io.ByteArrayOutputStream;

/** Test helper: assembles script bytecode; forward jumps are patched with land(). */
class Script {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    Script op(int... values) {
        for (int value : values)
            out.write(value);
        return this;
    }

    Script word(int value) {
        return op(value, value >> 8);
    }

    Script text(String value) {
        for (char c : value.toCharArray())
            out.write(c);
        return op(0);
    }

    int here() {
        return out.size();
    }

    /** Writes a jump address still to come and returns its place for land(). */
    int later() {
        word(0);
        return here() - 2;
    }

    Script land(int place) {
        byte[] patched = toBytes();
        patched[place] = (byte) here();
        patched[place + 1] = (byte) (here() >> 8);
        out.reset();
        out.write(patched, 0, patched.length);
        return this;
    }

    int size() {
        return out.size();
    }

    byte[] toBytes() {
        return out.toByteArray();
    }
}
