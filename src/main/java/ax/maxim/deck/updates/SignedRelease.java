/*
 * Checks a base64 payload against a base64 SHA256withRSA signature, using the key from an X.509
 * certificate read from the given stream, and parses the payload as UTF-8 JSON only after the
 * check passes.
 */
package ax.maxim.deck.updates;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.util.Base64;

import org.json.JSONObject;

public final class SignedRelease {
    public static JSONObject decode(JSONObject envelope, InputStream publicKey) throws Exception {
        byte[] payload = Base64.getDecoder().decode(envelope.getString("payload"));
        byte[] signature = Base64.getDecoder().decode(envelope.getString("signature"));
        // Oversized input fails with the same UPDATE_SIGNATURE code as a bad signature, before any
        // cryptographic work is done.
        if (payload.length > 32_768 || signature.length > 1_024) {
            throw new IOException("UPDATE_SIGNATURE");
        }
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(CertificateFactory.getInstance("X.509")
                .generateCertificate(publicKey));
        verifier.update(payload);
        if (!verifier.verify(signature)) throw new IOException("UPDATE_SIGNATURE");
        return new JSONObject(new String(payload, StandardCharsets.UTF_8));
    }

    private SignedRelease() {
    }
}
