package unnamed;

import java.io.IOException;

/**
 * A player whose moves arrive over a connection
 */
public final class RemoteMode extends Mode {

	public RemoteMode (PuzzleController game, int index) {
		super (game, index);
		title =Labels.PLAYER_TYPE_NAMES[playerTypes.length-1] + " [" + Labels.directionName(game.gridType, index) + ']';
		connection=null;
	}

	public RemoteMode (Mode mode) {
		super (mode);
		connection =null;
	}

	public boolean finished =false;

	/**
	 * Implementation to play
	 */
	public final int play() {
		int status;
		int msgType;

		super.clearPending ();

		try {
			finished =false;
			while (!finished) {

				// Polls every 100 ms. A negative type means no message has arrived yet.
				if ((msgType=connection.pollMessage(true)) < 0) {
					// no message yet
					game.pollPeers(connection);
					try {
						Thread.sleep(100);
					} catch (InterruptedException ignore) {
					}
				} else if (8 == msgType) {
					// Type 8 carries a move. Its head is looked up in the work board, so a head
					// that is absent gives a pending move of -1.
					CodedRoute cr = CodedRoute.decode(game, connection.payload);

					setPending(indexOf(cr.head), cr.path);
					return 0;
				} else  {
					if (9 == msgType) {
						// Type 9 advances the game; while hosting, play returns -1 at once.
						game.resign();
						if (game.hosting) {
							return -1;
						}
					} else {
						game.handleMessage(msgType, connection.payload);
					}
				}
			}

			// Reached only when finished is set from outside, and returns the same code as a
			// connection error.
			status=-13;
		} catch (IOException e) {
			status=-13;
		}

		return status;
	}


	public final void interrupt() {
	}

	public final void setConnection(PacketStream ps) {
		connection = ps;

		String name;
		// The name replaces the title only while replacedType is negative. A null or empty name
		// keeps the current title.
		if (replacedType < 0 && null != (name = Util.shortenText(connection.name))) {
			title = name;
		}
	}

	public final int getTimeLimit () {
		return 20;
	}

	public PacketStream connection;
}
