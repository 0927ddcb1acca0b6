import java.io.InputStream;
import java.util.Vector;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public final class MapCell {

	public MapCell parent;
	public MapCell child;
	public MapCell sibling;
	public int kind;
	public int baseValue;
	public byte mode;
	public int speed;
	public int delay;
	public int offsetX;
	public int offsetY;
	public int count;
	public int extent;
	public int extent2;
	public int bitFlags;
	public int attributes;
	public int cursor;
	public int limit;
	public int weight;
	public boolean active2;
	public int cullMode;
	public MapCell children;
	public MapCell next;
	public Entity data;
	public int flags;
	public boolean dirty;
	public CollisionBody transform;
	public int posX;
	public int posY;

	public MapCell( int x, int y, int size, int dirX, int dirY, int cellMode )
	{
		mode = ( byte )cellMode;
		EntityTicker.init( x, y, 0, size, this );
		kind = 0;
		baseValue = 0;
		// scale the direction vector to unit length (16.16 fixed point)
		int scale = ( int )( 4611686018427387904L / EntityTicker.fixedSqrt( 16, ( int )( ( long )dirX * dirX >> 16 ) + ( int )( ( long )dirY * dirY >> 16 ) )
			>> 30 );
		kind = ( int )( ( long )scale * dirX >> 16 );
		baseValue = ( int )( ( long )scale * dirY >> 16 );
	}

	public MapCell( int x, int kind, int baseValue, int cellMode )
	{
		mode = ( byte )cellMode;
		EntityTicker.init( x, 0, 0, 0, this );
		this.kind = kind;
		this.baseValue = baseValue;
	}

	public static void advanceEntry( Entity entity )
	{
		CollisionBody.update( ( ( Entity[] )entity.refs[29] )[entity.ints[9]] );
		CollisionBody.postEvent( ( Entity )entity.refs[5], 1006, ( ( Entity[] )entity.refs[29] )[entity.ints[9]] );
		entity.ints[9]++;
	}

	public static void setMaterialFlag( int i, Entity entity )
	{
		SceneState.setHighlighted( i != 0, entity );
		ActionHandler.setMode( ( byte )i, ( Entity )entity.refs[0] );
	}

	public static int getAxisValue( MapCell mapcell )
	{
		int i = 0;
		if( mapcell.mode != 3 ) {
			i = mapcell.kind;
		} else {
			if( mapcell.kind == 0 ) {
				i = 65536;
			} else if( mapcell.kind == 1 ) {
				i = -65536;
			}
		}
		return i;
	}

	public static void updateBounds( MapCell mc )
	{
		boolean flag = ( mc.attributes & 0x1e ) != 0;
		if( flag == false ) {
			return;
		}
		int curX = mc.cursor;
		int curY = mc.extent;
		int maxY = ( int )( ( long )mc.count * 2327 >> 16 );
		int maxX = ( int )( ( long )mc.bitFlags * 2327 >> 16 );
		if( ( ( int )( ( long )curX * curX >> 16 ) + ( int )( ( long )curY * curY >> 16 ) ) >= ( ( int )( ( long )maxY * maxY >> 16 ) + ( int )( ( long )maxX * maxX >> 16 ) ) ) {
			mc.attributes = 8;
			int absCur = curX >= 0 ? curX : -curX;
			int absMax = maxX >= 0 ? maxX : -maxX;
			if( absCur < absMax ) {
				mc.bitFlags = ( int )( ( long )-curX * 1846084 >> 16 );
			}
			absCur = curY >= 0 ? curY : -curY;
			absMax = maxY >= 0 ? maxY : -maxY;
			if( absCur < absMax ) {
				mc.count = ( int )( ( long )curY * 1846084 >> 16 );
			}
		} else if( mc.speed == 0 )
		{
			mc.attributes = 16;
		} else
		{
			mc.attributes = 8;
			mc.bitFlags = -( int )( ( long )curX * 1846084 >> 16 );
			mc.count = ( int )( ( long )curY * 1846084 >> 16 );
		}
	}

	public static boolean isWithinRange( int x, int y, int range, MapCell mapcell )
	{
		if( CollisionBody.distanceTo( x, y, mapcell ) <= range ) {
			return true;
		} else {
			return false;
		}
	}

	public static void applyLevelSetting( byte level, Entity levelEntity ) {
		ActionHandler.copyTo( ( ( Entity[] )levelEntity.refs[22] )[level], ( Entity )levelEntity.refs[20] );
		CollisionBody.apply( ( ( CollisionBody[] )levelEntity.refs[21] )[level], ( Entity )levelEntity.refs[20] );
	}

	public static void removeAllChildren( Entity entity )
	{
		while( ActionHandler.count( ( Entity )( ( Entity )entity.refs[0] ).refs[1] )
			> 0 ) {
			EntityTicker.removeAt( 0, ( Entity )entity.refs[0] );
		}
	}

	public static void mergeNodes( Entity entity, Entity other )
	{
		CollisionBody.detach( entity, ( Entity )other.refs[0] );
		ActionHandler.add( entity, ( Entity )other.refs[1] );
	}

	public static void propagateChildren( Entity entity )
	{
		if( ( Entity )entity.refs[7] != null ) {
			EntityTicker.link( ( Entity )entity.refs[10], ( Entity )entity.refs[7] );
			for( int i = 0; i < ActionHandler.count( ( Entity )entity.refs[9] );
				i++ ) {
				Entity element = ActionHandler.elementAt( i, ( Entity )entity.refs[9] );
				CollisionBody.addChild( ( Entity )entity.refs[10], element );
			}

		}
	}

	public static void clampAndRefresh( Entity entity )
	{
		if( entity.ints[7] < 0 ) {
			entity.ints[7] = 0;
		}
		CollisionBody.show( EntityTicker.getEntry( entity.ints[7], ( Entity )entity.refs[18] ), SceneState.getRoot() );
		EntityTicker.select( entity.ints[7], true, ( Entity )entity.refs[18] );
	}

	public static void attachAt( Entity owner, int index, Entity entity )
	{
		if( ( !ActionHandler.isAttached( entity ) ) && ( ( Entity )entity.refs[0]
			== null ) ) {
		} else {
			SceneState.release( entity );
		}
		ActionHandler.setActive( false, ( Entity )entity.refs[7] );
		EntityTicker.stop( entity );
		entity.refs[0] = owner;
		entity.refs[4] = ( ( Entity[] )entity.refs[5] )[index];
		ActionHandler.attach( ( Entity )entity.refs[4], entity );
	}

	public static Entity findMatchingSlot( Entity entity )
	{
		Entity[] slots = ( Entity[] )entity.refs[4];
		for( int i = 0; i < entity.ints[1];
			i++ ) {
			if( ActionHandler.isSelectable( slots[i] ) && CollisionBody.contains( SceneState.getTarget( slots[i] ), ( Entity )entity.refs[7] ) ) {
				return slots[i];
			}
		}

		return slots[0];
	}

	public static void selectSlotByIndex( int i, Entity entity )
	{
		if( i < 16 ) {
			entity.refs[7] = ( ( Entity[] )entity.refs[8] )[i];
		} else if( i == 17 ) {
			entity.refs[7] = ( Entity )entity.refs[6];
		} else if( i == 18 ) {
			entity.refs[7] = null;
		}
	}

	public static void clearSlotTable( Entity entity )
	{
		clearNode( ( Entity )entity.refs[0] );
		Entity table = ( Entity )entity.refs[0];
		for( int i = 0; i < 4; i++ ) {
			( ( Entity[] )table.refs[4] )[i] = null;
		}

	}

	public static void setIndexedValue( Entity entity, int i, int j )
	{
		( ( int[] )entity.refs[0] )[i * 2 + 0] = j;
	}

	public static boolean isStreamOpen( Entity entity )
	{
		if( entity.type != 190 )
			return entity.ints[0] == 2;
		return ( ( InputStream )entity.refs[2] )
			!= null;
	}

	public static byte[] readByteArray( int i, Entity entity )
	{
		byte bytes[] = new byte[i];
		ActionHandler.read( bytes, 0, i, ( Entity )entity.refs[1] );
		return bytes;
	}

	public static void setPrimaryState( boolean flag, Entity entity )
	{
		if( flag )
		{
			EntityTicker.start( 0, ( ActionHandler )entity.refs[8], ( Entity )entity.refs[6] );

			entity.ints[2] = 1;
		} else if( entity.ints[2] != 0 )
		{
			EntityTicker.start( 0, ( ActionHandler )entity.refs[9], ( Entity )entity.refs[6] );

			entity.ints[2] = 0;
		}
	}

	public static void setOwner( EntityTicker imageref, Entity entity )
	{
		if( ( EntityTicker )entity.refs[2] != imageref )
		{
			entity.refs[2] = imageref;
			if( imageref == null ) {
				return;
			}
			EntityTicker.prepare( entity );
			if( entity.prepared == 0 ) {
				SceneState.setVisible( true, entity );
			}
			EntityTicker.refresh( entity );
		}
	}

	public static void clearState( Entity entity )
	{
		entity.ints[0] = 0;
		for( int i = 49; i >= 0; i-- ) {
			( ( int[] )entity.refs[9] )[i] = 0;
			( ( int[] )entity.refs[8] )[i] = -1;
		}

		for( int j = 15; j >= 0; j-- ) {
			( ( int[] )entity.refs[13] )[j] = 0;
			( ( int[] )entity.refs[12] )[j] = -1;
		}

	}

	public static int computeFixedRatio( int low, int high, int value )
	{
		return ( int )( ( ( long )( -low - value ) << 16 ) / ( high - low ) );
	}

	public static void stopPlayback( Entity entity )
	{
		if( entity.type == 60 )
		{
			entity.halted = 1;
			return;
		}
		SceneState.lock();
		try {
			if( isPlaying( entity ) == false )
			{
				CollisionBody.unlock();
				return;
			}
			( ( Player )( ( Entity )entity.refs[0] ).refs[2] ).stop();
			entity.stopped = 1;
		} catch( Throwable throwable ) {

		}
		CollisionBody.unlock();
		return;
	}

	public static boolean isFinished( Entity entity )
	{
		if( entity.type != 60 ) {
			SceneState.lock();
			short stopped = entity.stopped;
			CollisionBody.unlock();
			return stopped != 0;
		}
		if( entity.halted == 0 && entity.ints[1] != 0 )
			return false;
		return true;
	}

	public static boolean isLinkedReady( Entity entity )
	{
		if( ( ( Entity )entity.refs[4] ) != null && SceneState.isReady( ( ( Entity )entity.refs[4] ) ) ) {
			return true;
		} else {
			return false;
		}
	}

	public static Object readFromArray( int i, Entity entity )
	{
		if( i == -1 ) {
			i = entity.ints[1]++;
		}
		return ( ( Object[] )entity.refs[3] )[i];
	}

	public static void setSoundEnabled( boolean flag )
	{
		EntityTicker.setEnabled( flag, ( Entity )( ( Entity )SceneState.getRoot().refs[9] ).refs[13] );
	}

	public static void propagateDown( Entity item, Entity btn ) {
		if( btn.type == 23 ) {
			propagateDown( item, ( Entity )btn.refs[3] );
		} else {
			CollisionBody.assign( item, ( Entity )btn.refs[2] );
		}
	}

	public static void copyMatrixState( Entity source, int layer, Entity target )
	{
		resetMatrix( layer, target );
		target.ints[3] = source.ints[0];
		target.ints[7] = source.ints[1];
		target.ints[11] = source.ints[2];
	}

	public static boolean isSpecialMode( Entity entity )
	{
		if( entity.ints[4] != 2 && entity.ints[4] != 3 )
			return false;
		return true;
	}

	public static void setTwoSided( int i, Entity entity ) {
		if( i == 0 ) {
			( ( PolygonMode )entity.refs[0] ).setTwoSidedLightingEnable( false );
		} else if( i == 1 ) {
			( ( PolygonMode )entity.refs[0] ).setTwoSidedLightingEnable( true );
		}
	}

	public static void initAll( Entity entity )
	{
		initVectors( entity );

		entity.ready = 1;

		entity.halted = 1;

		entity.stopped = 1;
	}

	public static boolean areMembersReady( Entity entity )
	{
		if( ( Entity )entity.refs[2] != null && SceneState.isReady( ( Entity )entity.refs[2] ) ) {
			Entity[] members = ( Entity[] )( ( Entity )SceneState.getRoot().refs[9] ).refs[14];
			int i = 0;
			int allReady;
			while( true ) {
				if( i >= 6 ) {
					allReady = 1;
					break;
				}
				if( members[i] != null && !SceneState.isReady( members[i] ) ) {
					allReady = 0;
					break;
				}
				i++;
			}
			if( allReady != 0 ) {
				return true;
			}
			return false;
		}
		return false;
	}

	public static void stepPosition( Entity entity )
	{
		entity.ints[1] = entity.ints[1] + entity.ints[2];
		entity.ints[4] = entity.ints[4] + entity.ints[5];
		entity.ints[0] = entity.ints[1];
		entity.ints[3] = entity.ints[4];
	}

	public static void setEnabled( boolean enabled, Entity entity )
	{
		if( entity.enabled == ( enabled ? 1 : 0 ) ) {
			return;
		}
		entity.enabled = ( short )( enabled ? 1 : 0 );
		if( ( Entity )entity.refs[7] == null ) {
			return;
		}
		if( entity.flags[2] != 0 ) {
			entity.flags[1] = 1;
		}
		if( enabled ) {
			SceneState.activate( entity );
			return;
		}
		entity.refs[5] = null;
	}

	public static void refreshTree( Entity entity )
	{
		CollisionBody.update( entity );
		for( int i = 0; i < ( ( Vector )entity.refs[0] ).size(); i++ ) {
			Entity element = ( Entity )( ( Vector )entity.refs[0] ).elementAt( i );
			if( element != null && element instanceof Entity && ActionHandler.isTypeOf( ( ( Entity )element ).type, ( short )60 ) ) {
				refreshTree( element );
			}
		}
	}

	public static CollisionBody updateRotation( int frame, Entity entity )
	{
		ActionHandler.refresh( entity );
		CollisionBody result = ( CollisionBody )entity.refs[0];
		CollisionBody first = ( CollisionBody )entity.refs[1];
		CollisionBody second = ( CollisionBody )entity.refs[2];
		CollisionBody product = createTransform();
		ActionHandler.multiply( product, second, first );
		result.w = product.w;
		result.x = product.x;
		result.y = product.y;
		result.z = product.z;
		return ( CollisionBody )entity.refs[0];
	}

	private static boolean launchBrowser( String key, boolean onExit, thesimspool midlet )
	{
		String url = ActionHandler.asString( SceneState.getProperty( propertyKey( key ) ) );
		boolean launched = false;
		String enabled = ActionHandler.asString( SceneState.getProperty( propertyKey( "Browser-Launch-Enabled" ) ) );
		if( enabled != null && enabled.equals( "1" ) && url != null ) {
			try {
				if( onExit ) {
					midlet.launchPending = true;
					midlet.launchUrl = url;
					exitApplication( midlet );
				} else if( ( ( MIDlet )midlet ).platformRequest( url ) ) {
					exitApplication( midlet );
				}
				launched = true;
			} catch( Throwable throwable ) {}
		}
		return launched;
	}

	private static void bindSelection( Entity source, Entity target )
	{
		Entity selected = ( Entity )EntityTicker.query( ( byte )-1, true, false, source );
		target.refs[0] = selected;
		int index = EntityTicker.getIndex( source );
		target.ints[0] = index;
		CollisionBody.apply( SceneState.getSelection( source ), target );
	}

	public static void refreshPanels( Entity entity )
	{
		CollisionBody.postEvent( ( Entity )entity.refs[5], 1000, ( Entity )entity.refs[19] );
		CollisionBody.update( ( Entity )entity.refs[19] );
		CollisionBody.postEvent( ( Entity )entity.refs[5], 1002, ( Entity )entity.refs[21] );
		CollisionBody.update( ( Entity )entity.refs[21] );
	}

	public static void releaseChannel( Entity entity )
	{
		if( entity.type != 145 ) {
			return;
		}
		Entity channel = ( Entity )( ( Entity )entity.refs[9] ).refs[4];
		EntityTicker.setState( 1, channel );
		EntityTicker.setChannel( 1, ( Entity )channel.refs[0] );
	}

	public static boolean isEmpty( Entity entity )
	{
		short type = entity.type;
		if( type != 158 ) {
			if( type != 176 ) {
				if( entity.ints[0] == -1 ) {
					return true;
				}
				return false;
			}
			if( entity.ints[1] == 0 ) {
				return true;
			}
			return false;
		}
		if( entity.ints[0] == 0 ) {
			return true;
		}
		return false;
	}

	public static boolean isComplete( Entity entity )
	{
		if( entity.type != 234 ) {
			if( entity.ints[0] >= 17 ) {
				return true;
			}
			return false;
		}
		if( entity.ints[1] - entity.ints[2] >= 250 ) {
			return true;
		}
		return false;
	}

	public static void waitFor( int timeout, Entity entity )
	{
		int start = ( int )System.currentTimeMillis();
		do {
			SceneState.tick( 100, entity );
		} while( entity.state == 0 && !isComplete( ( Entity )entity.refs[11] ) && ( int )System.currentTimeMillis() - start < timeout );
	}

	public static CollisionBody createIdentity()
	{
		CollisionBody identity = createTransform();
		identity.w = 268435456;
		identity.x = 0;
		identity.y = 0;
		identity.z = 0;
		return identity;
	}

	public static void setState( short value, Entity entity )
	{
		if( entity.type != 75 ) {
			int bits = ActionHandler.setBits( entity.ints[1], value, 16711680, 16 );
			entity.ints[1] = bits;
			return;
		}
		if( EntityTicker.find( value, entity ) != -1 ) {
			entity.state = value;
			return;
		}
		entity.state = 5;
	}

	public static void resetFlags( Entity entity )
	{
		short type = entity.type;
		if( type != 82 ) {
			if( type != 177 && type != 66 && type != 108 && type != 225 && type != 73 ) {
				for( Entity node = ( Entity )entity.refs[3]; node != null; node = ( Entity )node.refs[0] ) {
					resetFlags( node );
				}
				return;
			}
			return;
		}
		entity.flags[3] = 0;
	}

	public static Entity createChild( int index, Entity entity )
	{
		return EntityTicker.spawn( index, CollisionBody.nextId(), 0, entity );
	}

	public static Entity findById( int id, Entity entity )
	{
		int total = ActionHandler.count( ( Entity )entity.refs[0] );
		for( int i = 0; i < total; i++ ) {
			Entity element = ActionHandler.elementAt( i, ( Entity )entity.refs[0] );
			if( CollisionBody.getId( element ) == id ) {
				return element;
			}
		}
		return null;
	}

	public static int lookupOffset( ActionHandler handler, byte slot, boolean base, boolean first, boolean second, EntityTicker ticker )
	{
		short[] values = handler.values;
		int index = ActionHandler.indexOf( slotFor( slot, ticker ), ticker );
		int offset;
		if( index == 255 ) {
			offset = 0;
		} else {
			int row = index << 3;
			if( first && second ) {
				offset = values[row + 2];
			} else {
				offset = values[row + 6];
			}
			if( !base ) {
				offset += values[row + 4];
			}
		}
		return offset;
	}

	public static int getPrimaryValue( Entity entity )
	{
		short type = entity.type;
		if( type != 28 ) {
			if( type != 7 ) {
				return entity.ints[9];
			}
			return entity.ints[0];
		}
		return entity.ints[0];
	}

	public static boolean isAhead( Entity entity )
	{
		if( CollisionBody.getOrder( EntityTicker.childAt( 0, ( Entity )entity.refs[5] ) ) > CollisionBody.getOrder( ( Entity )entity.refs[5] ) ) {
			return true;
		}
		return false;
	}

	public static int getCurrentValue( Entity entity )
	{
		if( entity.type != 236 ) {
			return entity.ints[0];
		}
		return getCurrentValue( ( ( Entity[] )entity.refs[4] )[( byte )entity.state] );
	}

	public static Entity findSelected( Entity entity )
	{
		return findById( ( ( Entity )entity.refs[2] ).ints[0], entity );
	}

	public static boolean isEarlyPlayback( Entity entity )
	{
		if( !isFinished( ( Entity )entity.refs[21] ) && ( ( Entity )entity.refs[21] ).ints[2] < 600 ) {
			return true;
		}
		return false;
	}

	public static boolean isDetached( Entity entity )
	{
		if( ( Entity )entity.refs[0] == null && ( ActionHandler.isPending( entity ) || ( Entity )entity.refs[3] != null ) ) {
			return true;
		}
		return false;
	}

	public static Entity createEmpty()
	{
		return SceneState.create( 0, 0, 0 );
	}

	public static boolean isPlaying( Entity entity )
	{
		SceneState.lock();
		boolean playing;
		// 400 is Player.STARTED
		if( ( Entity )entity.refs[0] != null && getPlayerState( ( Entity )entity.refs[0] ) == 400 ) {
			playing = true;
		} else {
			playing = false;
		}
		CollisionBody.unlock();
		return playing;
	}

	public static boolean hasTarget( Entity entity )
	{
		if( entity.type != 71 ) {
			if( ( Entity )entity.refs[0] != null ) {
				return true;
			}
			return false;
		}
		return entity.state != 0;
	}

	public static void assignFromParty( Entity entity )
	{
		SceneState.assign( ActionHandler.getAt( 2, ( Entity )( ( Entity )SceneState.getRoot().refs[9] ).refs[4] ), entity );
	}

	public static void setValue( int value, Entity entity )
	{
		if( entity.type != 3 ) {
			SceneState.applyValue( value, entity );
			entity.ints[1] = value;
			return;
		}
		SceneState.applyValue( value, entity );
		entity.ints[1] = value;
	}

	public static void removeFromSlots( Entity entity, Entity holder )
	{
		SceneState.lock();
		for( int i = 0; i < 4; i++ ) {
			if( ( ( Entity[] )holder.refs[0] )[i] == entity ) {
				( ( Entity[] )holder.refs[0] )[i] = null;
				break;
			}
		}
		CollisionBody.unlock();
	}

	public static boolean isActiveOrReady( Entity entity )
	{
		if( entity.ints[2] != 1 && ( ( Entity )entity.refs[12] == null || !SceneState.isReady( ( Entity )entity.refs[12] ) ) ) {
			return false;
		}
		return true;
	}

	public static void resetCounter( Entity entity )
	{
		entity.ints[3] = 0;
		CollisionBody.refresh( entity );
	}

	public static ActionHandler getHandler( Entity entity )
	{
		if( entity.type != 220 ) {
			return ( ActionHandler )entity.refs[0];
		}
		return ( ActionHandler )entity.refs[0];
	}

	public static boolean anyFlagSet( Entity entity )
	{
		boolean found = false;
		for( int i = 0; i < 4; i++ ) {
			if( ( ( boolean[] )entity.refs[0] )[i] ) {
				found = true;
			}
		}
		return found;
	}

	public static Entity obtainEntity( int id, Entity owner )
	{
		Entity entity;
		// reuse a pooled entity when one is available
		if( SceneState.poolTop >= 0 ) {
			entity = SceneState.pool[SceneState.poolTop--];
			CollisionBody.assign( owner, entity );
		} else {
			entity = new Entity( owner, 58 );
		}
		ActionHandler.init( id, entity );
		return entity;
	}

	public static void setAllToggles( boolean enabled, Entity entity )
	{
		for( int i = 0; i < 4; i++ ) {
			setToggle( ( short )( 20 + i ), enabled, entity );
			if( !enabled ) {
				setToggle( ( short )( 24 + i ), false, entity );
			}
		}
	}

	public static void bindSource( Entity source, int index, Entity entity )
	{
		entity.refs[0] = source;
		entity.ints[0] = index;
		entity.stopped = 0;
		entity.halted = 0;
	}

	public static void releaseAll( Entity entity )
	{
		SceneState.lock();
		for( int i = 0; i < 1; i++ ) {
			EntityTicker.release( ( ( EntityTicker[] )entity.refs[1] )[i].resource );
		}
		CollisionBody.unlock();
	}

	public static void setToggle( short id, boolean enabled, Entity entity )
	{
		if( id == 28 ) {
			ActionHandler.setActive( enabled, ( Entity )entity.refs[34] );
			return;
		}
		ActionHandler.setActive( enabled, ( ( Entity[] )entity.refs[36] )[id] );
	}

	public static void exitApplication( thesimspool midlet )
	{
		midlet.exiting = true;
		releaseChannel( SceneState.mainSession );
		releaseAll( SceneState.getScene() );
		System.gc();
		if( midlet.launchPending ) {
			try {
				( ( MIDlet )midlet ).platformRequest( midlet.launchUrl );
			} catch( Exception exception ) {}
		}
		( ( MIDlet )midlet ).notifyDestroyed();
	}

	public static boolean hasPendingChange( Entity entity )
	{
		if( entity.ints[9] != -1 && entity.ints[9] != entity.ints[5] ) {
			return true;
		}
		return false;
	}

	public static boolean isLinkedActive( Entity entity )
	{
		if( SceneState.isActive( entity ) && ( Entity )entity.refs[24] != null && SceneState.isReady( ( Entity )entity.refs[24] ) ) {
			return true;
		}
		return false;
	}

	public static int getPlayerState( Entity entity )
	{
		SceneState.lock();
		int state = 0;
		if( ( Player )entity.refs[2] != null ) {
			state = ( ( Player )entity.refs[2] ).getState();
		}
		CollisionBody.unlock();
		return state;
	}

	public static void initVectors( Entity entity )
	{
		Vector vector = new Vector();
		entity.refs[0] = vector;
		Vector growable = new Vector( 0, 1 );
		entity.refs[0] = growable;
	}

	public static void attachById( int id, Entity entity )
	{
		Entity found = findById( id, entity );
		EntityTicker.reset( found );
		EntityTicker.attachTo( ( ( Entity[] )entity.refs[5] )[id], found );
	}

	public static int valueForIndex( int index )
	{
		int value = 1146915;
		switch( index ) {
			case 0:
				value = 1146915;
				break;
			case 1:
				value = 1212453;
				break;
			case 2:
				value = 1277991;
				break;
			case 3:
				value = 1343529;
				break;
			case 4:
				value = 1409067;
				break;
			case 5:
				value = 1474605;
				break;
			default:
				break;
		}
		return value;
	}

}
