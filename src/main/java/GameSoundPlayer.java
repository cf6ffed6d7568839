// The game's music player; bank 10 holds its tunes (10240 = 10 * 1024)
public class GameSoundPlayer extends SoundPlayer
{
	public GameSoundPlayer(GameScreen host, int bank)
	{
	}
}
