public final class ListHolder
{
    public LayoutGroup list = null;
    public boolean loaded = false;
    public int kind = 0;

    /**
     * Empties and detaches the items but leaves loaded and kind unchanged.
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
