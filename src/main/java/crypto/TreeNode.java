/*
 * Binary tree node holding a char symbol and two child links; the constructor sets only the
 * children.
 */
package crypto;

public class TreeNode
  {
	  public char symbol;
	  public TreeNode left, right;

	  public TreeNode(TreeNode alg, TreeNode left, TreeNode right)
	  {
		  this.left = left;
		  this.right = right;
	  }

  }
