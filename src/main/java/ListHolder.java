public final class ListHolder
{
    public LayoutGroup list = null;
    public boolean loaded = false;
    public int index = 0;

    /**
     * Empties and detaches the items but leaves loaded and index unchanged.
     */
    public final void reset()
    {
        if(list != null)
        {
            list.items.removeAllElements();
            list.items = null;
        }
    }
}
