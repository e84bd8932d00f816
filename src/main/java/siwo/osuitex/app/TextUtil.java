package siwo.osuitex.app;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;

/**
 * Conversiones de texto para la terminal: bytes a hex, hex a bytes y caracteres de control
 * visibles.
 */
final class TextUtil {

    private final static char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    // Solo metodos estaticos
    private TextUtil() {
    }

    /**
     * Example: {0x41, 0x0A} gives "41 0A ", each pair followed by a space.
     */
    static String toHexString(final byte[] buf) {
        StringBuilder sb = new StringBuilder();
        toHexString(sb, buf);
        return sb.toString();
    }

    static void toHexString(StringBuilder sb, final byte[] buf) {
        for (byte b : buf) {
            int v = b & 0xFF;
            sb.append(HEX_DIGITS[v >>> 4]);
            sb.append(HEX_DIGITS[v & 0x0F]);
            sb.append(' ');
        }
    }

    /**
     * Reads hex digits two at a time; spaces and any other non hex character are skipped, so
     * "41 0A " and "410a" both give {0x41, 0x0A}. A last unpaired digit is dropped.
     */
    static byte[] fromHexString(final CharSequence s) {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int alto = -1;   // primer digito del par, -1 si no hay
        for (int pos = 0; pos < s.length(); pos++) {
            int d = hexValue(s.charAt(pos));
            if (d < 0)
                continue;
            if (alto < 0) {
                alto = d;
            } else {
                buf.write((alto << 4) | d);
                alto = -1;
            }
        }
        return buf.toByteArray();
    }

    /**
     * Control characters below 32 are shown as '^' plus the letter, e.g. "\r" gives "^M". With
     * keepNewline, '\n' stays a real line break.
     */
    static CharSequence toCaretString(CharSequence s, boolean keepNewline) {
        boolean hay = false;
        for (int pos = 0; pos < s.length(); pos++) {
            if (esControl(s.charAt(pos), keepNewline)) {
                hay = true;
                break;
            }
        }
        // Sin caracteres de control se devuelve tal cual
        if (!hay)
            return s;
        StringBuilder sb = new StringBuilder(s.length() + 8);
        for (int pos = 0; pos < s.length(); pos++) {
            char c = s.charAt(pos);
            if (esControl(c, keepNewline)) {
                sb.append('^');
                sb.append((char) (c + 64));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    private static boolean esControl(char c, boolean keepNewline) {
        return c < 32 && !(keepNewline && c == '\n');
    }

    /**
     * Only 0-9, a-f and A-F count; anything else gives -1.
     */
    private static int hexValue(char c) {
        if (c >= '0' && c <= '9')
            return c - '0';
        if (c >= 'A' && c <= 'F')
            return c - 'A' + 10;
        if (c >= 'a' && c <= 'f')
            return c - 'a' + 10;
        return -1;
    }

    /**
     * While enabled, rewrites the field as upper case hex pairs separated by spaces, e.g. typing
     * "410ax" leaves "41 0A". Disabled, it leaves the text alone.
     */
    static class HexWatcher implements TextWatcher {

        private final TextView view;
        private final StringBuilder sb = new StringBuilder();
        private boolean self = false;      // evita reentrar al reescribir el texto
        private boolean enabled = false;

        HexWatcher(TextView view) {
            this.view = view;
        }

        void enable(boolean enable) {
            // El texto ya escrito no se toca; la terminal lo borra al cambiar de modo
            enabled = enable;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (!enabled || self)
                return;

            sb.setLength(0);
            int digitos = 0;
            for (int pos = 0; pos < s.length(); pos++) {
                char c = s.charAt(pos);
                if (hexValue(c) < 0)
                    continue;
                // Un espacio antes de cada par nuevo, menos el primero
                if (digitos > 0 && digitos % 2 == 0)
                    sb.append(' ');
                sb.append(Character.toUpperCase(c));
                digitos++;
            }
            if (sb.toString().equals(s.toString()))
                return;

            self = true;
            try {
                s.replace(0, s.length(), sb);
            } finally {
                self = false;
            }
        }
    }
}
