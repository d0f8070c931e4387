/**
 * Plain holder of position and velocity, in 8.8 fixed point, and of the frames of life left.
 */
public final class FloatingSprite
{
    public int posX;
    public int posY;
    public int velX;
    public int velY;
    public int life;

    public FloatingSprite()
    {
    }
}
