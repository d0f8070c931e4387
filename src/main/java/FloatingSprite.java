/**
 * Plain holder of position, velocity and lower bound, all in pixels.
 */
public final class FloatingSprite
{
    public int posX;
    public int posY;
    public int velX;
    public int velY;
    public int bottomLimit;

    public FloatingSprite()
    {
    }
}
