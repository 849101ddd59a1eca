/*
 * Plain stand-in for the JSR-184 (M3G) class of this name, so the game compiles and runs without
 * a Mobile 3D Graphics implementation. It keeps state only; it is not the real renderer.
 */
package javax.microedition.m3g;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.zip.Adler32;

/**
 * Reads a subset of the M3G file format (JSR-184, file format annex): uncompressed sections only;
 * object types Header (0), Appearance (3), Group (9), Image2D (10), Mesh (14), Texture2D (17) and
 * World (22). Other objects are skipped by their length, and references to them read as null.
 * Image pixels and the Transformable scale are not kept.
 */
public class Loader {
    /**
     * Reads a whole resource into memory, then walks its sections and objects in order, building
     * the handled types and resolving each reference by index against the objects already read;
     * whatever no other object refers to is returned.
     */
    private static final byte[] IDENTIFIER = {
        (byte) 0xAB, 'J', 'S', 'R', '1', '8', '4', (byte) 0xBB, 0x0D, 0x0A, 0x1A, 0x0A
    };

    private final byte[] data;
    private int position;
    /** Object index -> object; index 0 is null, the header and skipped objects are null too. */
    private final ArrayList<Object3D> objects = new ArrayList<Object3D>();
    private final ArrayList<Object3D> referenced = new ArrayList<Object3D>();

    private Loader(byte[] data) {
        this.data = data;
    }

    /**
     * Loads a resource such as "/3D/L2.m3g"; returns the objects no other object refers to, Worlds
     * first.
     */
    public static Object3D[] load(String name) throws IOException {
        InputStream in = Loader.class.getResourceAsStream(name);
        if (in == null) {
            throw new IOException("not found: " + name);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
        } finally {
            in.close();
        }
        return new Loader(out.toByteArray()).parse();
    }

    private Object3D[] parse() throws IOException {
        for (int i = 0; i < IDENTIFIER.length; i++) {
            // The JSR-184 Loader also accepts a PNG file and returns an Image2D for it; this stub
            // rejects anything that does not start with the M3G identifier.
            if (readByte() != (IDENTIFIER[i] & 0xFF)) {
                throw new IOException("not an M3G file");
            }
        }
        objects.add(null);
        while (position < data.length) {
            readSection();
        }
        ArrayList<Object3D> roots = new ArrayList<Object3D>();
        for (Object3D object : objects) {
            if (object instanceof World && !referenced.contains(object)) {
                roots.add(object);
            }
        }
        for (Object3D object : objects) {
            if (object != null && !(object instanceof World) && !referenced.contains(object)) {
                roots.add(object);
            }
        }
        return roots.toArray(new Object3D[roots.size()]);
    }

    private void readSection() throws IOException {
        int start = position;
        // A non-zero compression byte marks a zlib-compressed section, which the JSR-184 Loader
        // inflates; this stub throws instead.
        if (readByte() != 0) {
            throw new IOException("compressed sections are not supported");
        }
        int totalLength = readInt();
        int objectsLength = readInt();
        int end = position + objectsLength;
        if (end + 4 != start + totalLength || start + totalLength > data.length) {
            throw new IOException("bad section length");
        }
        Adler32 adler = new Adler32();
        adler.update(data, start, end - start);
        while (position < end) {
            readObject();
        }
        if (position != end) {
            throw new IOException("object runs past its section");
        }
        if ((int) adler.getValue() != readInt()) {
            throw new IOException("bad section checksum");
        }
    }

    private void readObject() throws IOException {
        int type = readByte();
        int length = readInt();
        int end = position + length;
        if (length < 0 || end > data.length) {
            throw new IOException("bad object length");
        }
        if ((type == 0) != (objects.size() == 1)) {
            throw new IOException("the header must be the first object");
        }
        Object3D object = null;
        switch (type) {
        case 3: {
            Appearance appearance = new Appearance();
            readObject3D(appearance);
            appearance.layer = (byte) readByte();
            reference(Object3D.class); // compositing mode
            reference(Object3D.class); // fog
            reference(Object3D.class); // polygon mode
            reference(Object3D.class); // material
            int count = readInt();
            if (count > appearance.textures.length) {
                throw new IOException("too many textures");
            }
            for (int i = 0; i < count; i++) {
                appearance.textures[i] = (Texture2D) reference(Texture2D.class);
            }
            object = appearance;
            break;
        }
        case 9:
        case 22: {
            Group group = type == 9 ? new Group() : new World();
            readNode(group);
            int count = readInt();
            for (int i = 0; i < count; i++) {
                Node child = (Node) reference(Node.class);
                if (child != null) { // skipped types (cameras, lights, ...) are left out
                    group.addChild(child);
                }
            }
            if (type == 22) {
                reference(Object3D.class); // active camera
                reference(Object3D.class); // background
            }
            object = group;
            break;
        }
        case 10: {
            Image2D image = new Image2D();
            readObject3D(image);
            image.format = readByte();
            boolean mutable = readByte() != 0;
            image.width = readInt();
            image.height = readInt();
            if (!mutable) {
                skip(readInt()); // palette
                skip(readInt()); // pixels
            }
            object = image;
            break;
        }
        case 14: {
            Mesh mesh = new Mesh();
            readNode(mesh);
            reference(Object3D.class); // vertex buffer
            mesh.appearances = new Appearance[readInt()];
            for (int i = 0; i < mesh.appearances.length; i++) {
                reference(Object3D.class); // index buffer
                mesh.appearances[i] = (Appearance) reference(Appearance.class);
            }
            object = mesh;
            break;
        }
        case 17: {
            Texture2D texture = new Texture2D();
            readTransformable(texture);
            texture.setImage((Image2D) reference(Image2D.class));
            skip(3); // blend colour
            texture.blending = readByte();
            skip(4); // wrapping S, T, level filter, image filter
            object = texture;
            break;
        }
        default:
            position = end; // header and unsupported types
        }
        if (position != end) {
            throw new IOException("object " + objects.size() + " (type " + type + ") has a bad length");
        }
        objects.add(object);
    }

    private void readObject3D(Object3D object) throws IOException {
        object.userID = readInt();
        int trackCount = readInt();
        for (int i = 0; i < trackCount; i++) {
            reference(Object3D.class); // animation track (skipped type)
        }
        int parameterCount = readInt();
        for (int i = 0; i < parameterCount; i++) {
            readInt(); // parameter ID
            skip(readInt());
        }
    }

    private void readTransformable(Transformable transformable) throws IOException {
        readObject3D(transformable);
        if (readByte() != 0) {
            transformable.setTranslation(readFloat(), readFloat(), readFloat());
            skip(12); // scale
            float angle = readFloat();
            float ax = readFloat(), ay = readFloat(), az = readFloat();
            transformable.orientation.setIdentity();
            if (angle != 0.0f) {
                transformable.postRotate(angle, ax, ay, az);
            }
        }
        if (readByte() != 0) {
            float[] matrix = new float[16];
            for (int i = 0; i < 16; i++) {
                matrix[i] = readFloat();
            }
            Transform transform = new Transform();
            transform.set(matrix);
            transformable.setTransform(transform);
        }
    }

    private void readNode(Node node) throws IOException {
        readTransformable(node);
        node.setRenderingEnable(readByte() != 0);
        readByte(); // picking
        readByte(); // alpha factor
        readInt(); // scope
        if (readByte() != 0) { // alignment
            readByte();
            readByte();
            reference(Node.class);
            reference(Node.class);
        }
    }

    /** Reads an object index; 0 and skipped objects give null. Marks the object as referenced. */
    private Object3D reference(Class<?> type) throws IOException {
        int index = readInt();
        if (index < 0 || index >= objects.size()) {
            throw new IOException("bad object reference " + index);
        }
        Object3D object = objects.get(index);
        if (object != null) {
            if (!type.isInstance(object)) {
                throw new IOException("object " + index + " is not a " + type.getName());
            }
            referenced.add(object);
        }
        return object;
    }

    private void skip(int count) throws IOException {
        if (count < 0 || count > data.length - position) {
            throw new IOException("unexpected end of file");
        }
        position += count;
    }

    private int readByte() throws IOException {
        if (position >= data.length) {
            throw new IOException("unexpected end of file");
        }
        return data[position++] & 0xFF;
    }

    private int readInt() throws IOException {
        return readByte() | (readByte() << 8) | (readByte() << 16) | (readByte() << 24);
    }

    private float readFloat() throws IOException {
        return Float.intBitsToFloat(readInt());
    }
}
