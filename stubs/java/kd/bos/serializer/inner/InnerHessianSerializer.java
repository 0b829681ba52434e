// Stand-in for the platform's internal Hessian serializer: object to Hessian 2 bytes and back.
package kd.bos.serializer.inner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import com.caucho.hessian.io.Hessian2Input;
import com.caucho.hessian.io.Hessian2Output;

public final class InnerHessianSerializer {

    private InnerHessianSerializer() {
    }

    public static byte[] serializeMessage(Object message) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Hessian2Output out = new Hessian2Output(bytes);
        try {
            out.writeObject(message);
            out.close();
        } catch (IOException e) {
            throw new UncheckedIOException("hessian serialize failed", e);
        }
        return bytes.toByteArray();
    }

    public static Object deserializeMessage(byte[] data) {
        Hessian2Input in = new Hessian2Input(new ByteArrayInputStream(data));
        try {
            try {
                return in.readObject();
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new UncheckedIOException("hessian deserialize failed", e);
        }
    }
}
