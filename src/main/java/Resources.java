/*
 * Holds shared statics (screen size and game globals) along with three helpers: a cache of car
 * models keyed by id, a nearest-neighbour image scaler, and one shared M3G appearance applied to a
 * group's meshes. loadTexture builds the appearance that applyTexture assigns, so it must
 * run first. Cars are loaded through ModelLoader.loadMesh and stay cached until releaseAll.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;

public final class Resources {
    private static Appearance appearance;

    public static int screenWidth, screenHeight;

    public static ModelLoader modelLoader;

    public static int scrollOffset = 0, textIndex = 0;

    private static Node[] carNodes = null;

    public static MidiPlayer musicPlayer;

    /**
     * Indexed by loadCar's carIndex argument.
     */
    private static String[] carModelPaths = {"/3D/Cars/roadhog.m3g", "/3D/Cars/tornado.m3g", "/3D/Cars/mudrage.m3g",
            "/3D/Cars/blaster.m3g", "/3D/Cars/champion_swift.m3g", "/3D/Cars/road_shark.m3g"};

    /**
     * Parallel to carNodes: carNodes[i] is the model for carIds[i], and both arrays are either
     * null or the same length.
     */
    private static int[] carIds;

    /**
     * An id already cached is ignored even if carIndex differs, and a carIndex past the end is
     * ignored. Each new id grows both arrays by one element through a copy.
     */
    public static final void loadCar(int carIndex, int carId) {
        if (carIndex >= carModelPaths.length)
            return;
        if (carIds != null) {
            for (int i = 0; i < carIds.length; i++) {
                if (carIds[i] == carId)
                    return;
            }
            int[] temp1 = new int[carIds.length + 1];
            Node[] temp2 = new Node[carNodes.length + 1];
            System.arraycopy(carNodes, 0, temp2, 0, carIds.length);
            System.arraycopy(carIds, 0, temp1, 0, carIds.length);
            temp1[carIds.length] = carId;
            temp2[carNodes.length] = ModelLoader.loadMesh(carModelPaths[carIndex]);

            carIds = temp1;
            carNodes = temp2;
        } else {
            carIds = new int[1];
            carNodes = new Node[1];
            carIds[0] = carId;
            carNodes[0] = ModelLoader.loadMesh(carModelPaths[carIndex]);
        }
    }

    /**
     * Linear search that returns null for an id never loaded, or for any id after releaseAll.
     */
    public static final Node getCarModel(int carId) {
        if (carIds != null) {
            for (int i = 0; i < carIds.length; i++) {
                if (carIds[i] == carId)
                    return carNodes[i];
            }
        }
        return null;
    }

    public static final void releaseAll() {
        if (carIds != null) {
            carIds = null;
            carNodes = null;
        }
    }

    /**
     * Walks the source with an integer step plus a carried remainder, so there is no per-pixel
     * division. Scaling 240x320 to 176x208 gives dw_i 1 and dw_e 64. Each column moves 1, plus 1
     * more whenever e_j passes 176, so a row advances exactly 240. A row step adds 112 to e_i and
     * skips an extra source row each time e_i passes 208.
     */
    public static Image scaleImage(Image inp, int w, int h) {
        int rgb[] = new int[inp.getHeight() * inp.getWidth()];
        inp.getRGB(rgb, 0, inp.getWidth(), 0, 0, inp.getWidth(), inp.getHeight());
        int o[] = new int[w * h];

        int i_s = 0; // source index
        int i_d = 0; // destination index

        // The column loop already advances one full source row, which is why ew_i subtracts one
        // width. When enlarging, srcH/h is 0, so ew_i rewinds the row and it repeats until e_i
        // overflows.
        int ew_i = inp.getHeight() / h * inp.getWidth() - inp.getWidth();
        int ew_e = inp.getHeight() % h;
        int dw_i = inp.getWidth() / w;
        int dw_e = inp.getWidth() % w;

        for (int i = h, e_i = 0; i > 0; i--) {
            for (int j = w, e_j = 0; j > 0; j--) {
                o[i_d++] = rgb[i_s];
                i_s += dw_i;
                if ((e_j += dw_e) >= w) {
                    e_j -= w;
                    i_s += 1;
                }

            }
            i_s += ew_i;
            if ((e_i += ew_e) >= h) {
                e_i -= h;
                i_s += inp.getWidth();
            }
        }

        // Passing true keeps the source pixels' alpha.
        return Image.createRGBImage(o, w, h, true);
    }

    public static void applyTexture(Group group) {
        int n = group.getChildCount();

        for (int i = 0; i < n; ++i) {
            // Every child must be a Mesh, or the cast throws. Each child's first submesh gets the
            // same Appearance object, so later changes to it affect all of them.
            Mesh child = (Mesh) group.getChild(i);

            child.setAppearance(0, appearance);
        }
    }

    /**
     * If any step fails, appearance keeps its previous value. FUNC_REPLACE makes the texture
     * colour replace the lit colour, and ALPHA compositing uses the RGBA texture's alpha.
     */
    public static void loadTexture(String tex) {
        try {
            Image texture = Image.createImage(tex);
            Image2D image = new Image2D(Image2D.RGBA, texture);

            Texture2D texture2D = new Texture2D(image);
            texture2D.setBlending(Texture2D.FUNC_REPLACE);

            PolygonMode polygonMode = new PolygonMode();
            polygonMode.setPerspectiveCorrectionEnable(true);

            CompositingMode compositingMode = new CompositingMode();
            compositingMode.setBlending(CompositingMode.ALPHA);

            appearance = new Appearance();
            appearance.setTexture(0, texture2D);
            appearance.setPolygonMode(polygonMode);
            appearance.setCompositingMode(compositingMode);

        } catch (Exception exception) {
        }
    }

}
