/**
 * Base type of the game options; the concrete getters are declared by CountryList.
 */
public interface GameOptions
{
}
