import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Image store: images by number from the resources /img/<number>.png (0 up: the emoticons of
 * ContactStore; 88 online, 90 invisible, 91 away, 92 busy), each loaded once and kept until
 * release; and loadImage for one image by its resource path. A missing image is null.
 */
public class ResourceLoader {
    private Hashtable images = new Hashtable();

    public static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            CommonUtils.log("Image " + path + ": " + e);
            return null;
        }
    }

    public final Image getImage(int number) {
        Integer key = new Integer(number);
        Image image = (Image) images.get(key);
        if (image == null && (image = loadImage("/img/" + number + ".png")) != null) {
            images.put(key, image);
        }
        return image;
    }

    public void release() {
        images.clear();
    }
}
