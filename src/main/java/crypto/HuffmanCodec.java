package crypto;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;

/**
 * Huffman coding of header strings over the code tree CodeTreeBuilder builds: codes are read and
 * written first bit highest, and the last byte is padded with one bits.
 */
public class HuffmanCodec {
    public static CodeTreeBuilder tree = null;
    public static HashMap codes = null;

    public static synchronized CodeTreeBuilder getTree() {
        if (tree == null) {
            tree = new CodeTreeBuilder();
            codes = new HashMap();
            collect(tree.root, "");
        }
        return tree;
    }

    public static void collect(TreeNode node, String path) {
        if (node.left == null && node.right == null) {
            codes.put(Character.valueOf(node.symbol), path);
            return;
        }
        if (node.left != null) {
            collect(node.left, path + "0");
        }
        if (node.right != null) {
            collect(node.right, path + "1");
        }
    }

    public static String huffmanDecode(byte[] data) {
        TreeNode root = getTree().root;
        TreeNode node = root;
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < data.length * 8; i++) {
            int bit = (data[i >> 3] >> (7 - (i & 7))) & 1;
            node = bit == 1 ? node.right : node.left;
            if (node == null) {
                break;
            }
            if (node.left == null && node.right == null) {
                out.append(node.symbol);
                node = root;
            }
        }
        return out.toString();
    }

    public static byte[] huffmanEncode(String text) {
        getTree();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int acc = 0;
        int bits = 0;
        for (int i = 0; i < text.length(); i++) {
            String code = (String) codes.get(Character.valueOf(text.charAt(i)));
            for (int j = 0; code != null && j < code.length(); j++) {
                acc = (acc << 1) | (code.charAt(j) - '0');
                if (++bits == 8) {
                    out.write(acc);
                    acc = 0;
                    bits = 0;
                }
            }
        }
        if (bits > 0) {
            out.write((acc << (8 - bits)) | ((1 << (8 - bits)) - 1));
        }
        return out.toByteArray();
    }
}
