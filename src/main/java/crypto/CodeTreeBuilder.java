/*
 * Builds a binary decoding tree from the parallel CodeTable.codes and CodeTable.symbols lists, one
 * path per code, so a decoder can walk bits from the root down to a symbol.
 */
package crypto;

public class CodeTreeBuilder {
	public TreeNode root = new TreeNode(null, null, null);

	public CodeTreeBuilder() {
		for (int i = 0; i < CodeTable.codes.size(); ++i) {
			byte[] codeBits = (byte[]) CodeTable.codes.get(i);
			char symbol = (Character) CodeTable.symbols.get(i);
			TreeNode node = root;

			// Walk the bits: 1 goes right, anything else goes left
			for (int bitIndex = 0; bitIndex < codeBits.length; ++bitIndex) {
				if (codeBits[bitIndex] != 1) {
					if (node.left == null) {
						node.left = new TreeNode(node, null, null);
					}

					node = node.left;
				} else {
					if (node.right == null) {
						node.right = new TreeNode(node, null, null);
					}

					node = node.right;
				}
			}

			// Codes with a common prefix share nodes, and the symbol lands on the node at the end
			// of the path, e.g. bits {1, 0} set the symbol on root.right.left.
			node.symbol = symbol;
		}
	}
}
