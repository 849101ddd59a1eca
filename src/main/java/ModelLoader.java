/*
 * Loads M3G files with Loader.load and detaches nodes from each World among the loaded roots,
 * since an M3G node can have only one parent and must leave its World before it can join another
 * group. loadMesh takes the first child of every World, loadTexturedMesh takes that child and
 * swaps its first texture's image for one read from a second path, and loadMeshAt takes every Mesh
 * child and places it. With several Worlds, each method returns what it took from the last one.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.World;

public final class ModelLoader {

    static {
        float[] curvePoints = {
            164.0f, -978.0f, 265.62473f, -974.76666f, 366.36093f, -971.24945f, 408.68192f, -969.7717f,
            508.19046f, -966.29724f, 609.3418f, -962.7645f, 707.16486f, -968.5557f, 808.15155f, -972.4999f,
            907.4047f, -974.5545f, 1010.73895f, -969.24524f, 1108.4758f, -962.41125f, 1208.4275f, -955.42255f,
            1308.8467f, -948.40106f, 1406.8558f, -923.71515f, 1507.138f, -821.7617f, 1605.945f, -688.90265f,
            1701.2277f, -539.549f, 1587.5166f, -227.66002f, 1489.2681f, -125.084206f, 1384.4244f, -43.168835f,
            1283.6724f, 4.029564f, 1183.2451f, 15.323419f, 1086.3512f, 23.421148f, 988.5245f, 26.839106f,
            895.2006f, 30.840027f, 795.5512f, 51.111626f, 694.6137f, 68.16105f, 597.466f, 133.53459f,
            495.48984f, 364.74686f, 380.2021f, 902.76776f, 272.11325f, 977.30035f, 200.96567f, 987.7194f,
            200.96567f, 987.7194f, 192.33478f, 986.81244f, 99.676186f, 938.1011f
        };
    }

    /**
     * Detaches Mesh children of each loaded World, turns each by angle degrees about the Y axis
     * and moves it to (x, 0, z); the last one is returned. A removed child shifts the next one
     * down to its index, so the index advances only past other nodes.
     */
    public static Node loadMeshAt(String path, float x, float y, float z, float angle) {
        // A failed load leaves objects null, so the loop below throws NullPointerException rather
        // than returning null; loadMesh behaves the same way.
        Object3D[] objects = null;
        try {
            objects = Loader.load(path);
        } catch (Exception e) {
        }
        Node node = null;
        Node child;
        for (int i = 0; i < objects.length; i++) {
            if (objects[i] instanceof World) {
                int childIndex = 0;
                do {
                    if ((child = ((World)objects[i]).getChild(childIndex)) instanceof Mesh) {
                        ((World)objects[i]).removeChild(child);
                        child.postRotate(angle, 0.0f, 1.0f, 0.0f);
                        child.setTranslation(x, 0.0f, z);
                        node = child;
                    } else {
                        childIndex++;
                    }
                } while (childIndex < ((World)objects[i]).getChildCount());
            }
        }
        return node;
    }

    /**
     * Unlike the other loaders, a failed model load returns null here; a failed image load only
     * leaves image null and the texture step still runs.
     */
    public static Node loadTexturedMesh(String path, String texturePath) {
        Image image = null;
        Object3D[] objects;
        try {
            objects = Loader.load(path);
        } catch (Exception e) {
            return null;
        }
        try {
            image = Image.createImage(texturePath);
        } catch (Exception e) {
        }
        Node node = null;
        for (int i = 0; i < objects.length; i++) {
            // The assignment in the condition runs for every World, so node ends as that World's
            // first child even when it is not a Mesh, in which case it is returned but not
            // detached.
            if (objects[i] instanceof World && (node = ((World)objects[i]).getChild(0)) instanceof Mesh) {
                ((World)objects[i]).removeChild(node);
                Mesh mesh = (Mesh)node;
                Appearance appearance = mesh.getAppearance(0);
                // The mesh must have an appearance at index 0 with a texture in unit 0, or these
                // calls throw NullPointerException.
                appearance.getTexture(0).setImage(new Image2D(Image2D.RGBA, image));
            }
        }
        return node;
    }

    /**
     * Takes child 0 of each World whatever its type, so every World loses its first child but only
     * the last World's is returned.
     */
    public static Node loadMesh(String path) {
        Object3D[] objects = null;
        try {
            objects = Loader.load(path);
        } catch (Exception e) {
        }
        Node node = null;
        for (int i = 0; i < objects.length; i++) {
            if (objects[i] instanceof World) {
                node = ((World)objects[i]).getChild(0);
                ((World)objects[i]).removeChild(node);
            }
        }
        return node;
    }
}
