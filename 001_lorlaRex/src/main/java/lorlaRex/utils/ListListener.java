package lorlaRex.utils;

/**
 * Lets a table respond to moving a row up or down by one place,
 * or to copying, deleting or adding a row.
 */
public interface ListListener {

	/**
	 * Moves the item at the given row one place up the table.
	 */
	void moveUp(int row);

	/**
	 * Similar to moveUp - but moves the selected item 'down' the table 
	 * @param row - selected row
	 */
	void moveDown(int row);
/**
	 * 
	 * @param row - row selected from table to be deleted
	 */
	void delete(int row);
	
	/**
	 * Adds an item at the given row.
	 */
	void add(int row);

	void copy(int row);

}
