/*
 * Abstract base for a controller holding an ordered channel list and a subcontroller list, with
 * description, friendly name and index base fixed at construction. Channels are found either by
 * their own Index() value or by list position, and the empty hooks are for subclasses to override.
 */
package DalmeTix;

import java.util.ArrayList;

public abstract class ATAController {

	/**
	 * --- Максимальное количество портов для контроллера ---
	 */
	final static int MAX_CHANNEL_COUNT_PER_CONTROLLER = 4;
	/**
	 * Subclasses fill this list, and Channels() returns this same list, so changes by callers show
	 * here.
	 */
	protected final ArrayList<ATAChannel> __Channels = new ArrayList<>();
	/**
	 * Список субконтроллеров порти.
	 */
	private final ArrayList<ATAController> __SubControllers;
	/*
	* --- Описание контроллера ---
	* */
	private final String __Description;
	/*
	* --- Дружественное имя контроллера ---
	* */
	private final String __FriendlyName;
	private final int __UniqueIndexBase;

	public ATAController(int uniqueIndexBase, String description, String friendlyName) {
		__Description = description;
		__FriendlyName = friendlyName;
		__SubControllers = new ArrayList<>();
		__UniqueIndexBase = uniqueIndexBase;
	}

	public int UniqueIndexBase() {
		return __UniqueIndexBase;
	}

	public String FriendlyName() {
		return __FriendlyName;
	}

	public String Description() {
		return __Description;
	}

	public final ArrayList<ATAChannel> Channels() {
		return __Channels;
	}

	public boolean ContainsIndex(int index) {
		for (ATAChannel channel : __Channels) {
			if (channel.Index() == index)
				return true;
		}
		return false;
	}

	/**
	 * Linear search on the channel's Index() value, not its list position; the first match wins.
	 */
	public ATAChannel GetChannelByIndex(int index) {
		for (ATAChannel channel : __Channels) {
			if (channel.Index() == index)
				return channel;
		}
		return null;
	}

	public ArrayList<ATAController> SubControllers() {
		return __SubControllers;
	}

	/**
	 * Этот метод вызывается когда новое построение соединения создается с контроллером
	 */
	public void OnConnectionEstablished() {

	}

	public void Close() {

	}

	/**
	 * Matches by reference, so an equal but distinct object gives -1; returns a list position, not
	 * Index().
	 */
	public int ChannelIndex(ATAChannel channel) {
		if (channel == null)
			throw new IllegalArgumentException("channel");
		for (int i = 0; i < __Channels.size(); ++i)
			if (channel == __Channels.get(i))
				return i;
		return -1;
	}
}
