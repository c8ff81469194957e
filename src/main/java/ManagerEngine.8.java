import javax.microedition.lcdui.CommandListener;
import javax.microedition.midlet.MIDlet;

/**
 * All state is static and shared: slots holds 10 slots of 7 ints, map 5 records of 27, and costs
 * 10 rows of 7.
 */
public class ManagerEngine extends MIDlet implements CommandListener
{
    public static int displayMode;
    public static final int[] ustat = new int[ 30 ];
    public static int roundScore;
    public static int roundWeight;
    // 10 slots of 7 ints: [0] room, [2..5] units, [6] field
    public static int[] slots = new int[ 70 ];
    public static int slotIndex;
    public static int lastRating;
    public static int lastWeight;
    public static int currentBid;
    public static boolean gaming;
    public static boolean[] processed = new boolean[ 10 ];
    public static boolean gamerunning;
    public static boolean pendingUpdate;
    public static int curMap;
    public static int stepCount;
    public static int waitTicks = 0;
    public static boolean quietMode;
    public static int cursor = 0;
    public static int selectedItem = -1;
    public static int[] slotsChange;
    // records of 27 ints: [0] rating, [1] map, [2] state, from [7] pairs of field and rating per slot
    public static int[] map = new int[ 135 ];
    public static int itemIndex;
    public static int roundsPlayed;
    public static int gameOverRate;
    public static int gameOverMap;
    public static int gameOverRateCnt;
    public static int[] costs = new int[ 70 ];
    public static int bonusMap = 0;
    public static int bonusMark = 0;
    public static boolean forceBonus = false;
    public static final int[] odds = { 30, 50, 8, 12, 30, 50 };
    public static int[] listIndex = new int[ 25 ];
    public static int activeCount = 0;
    public static boolean isInitialized;
    public static int menuIndex;
    public static int pageIndex;
    public static int keyState;
    public static int[] unit_sp_ability;
    public static int[][] unit = new int[ 160 ][ 30 ];
    public static int[] keys;
    public static short[][] cards;
    public static long[] sleepTime;
    public static String[] slotNames;
    public static int pageCount;
    public static int selectedGenre = 0;
    public static short[][] shapes;
    public static int[] cursorPos = new int[ 2 ];
    public static int[][] grid = new int[ 3 ][ 4 ];
    public static int buttonState;
    public static int[] scores = new int[ 10 ];
    public static String[] messages = new String[ 20 ];
    public static int messageCount = 0;
    public static int frameTick;
    public static SoundPlayer soundPlayer;
    public static byte[] saveData;
    public static byte[] settings;
    public static int updateCount;
    public static boolean[] unlocked = new boolean[ 71 ];
    private static boolean[] seen = new boolean[ 71 ];
    public static int goldTotal;
    public static int cash;
    public static int pendingAction = -1;
    public static int byTimer;
    public static boolean[] gemSlots = new boolean[ 10 ];
    public static byte bonusAccum = 0;
    public static final int[] basePrices = { 0, 1500, 2500, 20000, 8000, 2000, 1500, 1500, 30000, 0, 0, 0 };
    public static int anTimer = 0;
    public static Class cellClass;
    public static boolean fights;

    public static final int estimateScore( int slotId, int difficulty, boolean update, boolean bonus )
    {
        int income = 0;
        int field2 = map[ 0 + slotId * 27 ];
        int field1 = 0;

        for( int c = 0; c < 10; c++ )
        {
            // A negative field marks an empty pair.
            if ( map[ 7 + 0 + c * 2 + slotId * 27 ] >= 0 )
            {
                field1++;
            }
        }

        field2 = field2 < 1 ? 1 : field2;

        // The record needs at least slotsChange[d*3] fields and a rating of at least
        // slotsChange[d*3+2]; a rating below 1 counts as 1.
        if ( field1 < slotsChange[ difficulty * 3 + 0 ] || field2 < slotsChange[ difficulty * 3 + 2 ] )
        {
            return 0;
        }

        final int minTerr = slotsChange[ difficulty * 3 + 0 ];

        for ( int m = 0; m < 10; m++ )
        {
            int id = map[ 7 + 0 + m * 2 + slotId * 27 ];
            int count = map[ 7 + 1 + m * 2 + slotId * 27 ];
            if ( id < 0 || id >= 10 ) continue;

            int partial = 50;
            if ( !bonus )
            {
                partial = costs[ id * 7 + difficulty ];
            }
            // Held to 1..100 percent; bonus mode uses a flat 50.
            partial = partial > 1 ? partial : 1;
            partial = partial < 100 ? partial : 100; // 100% max multiplier

            // The field count credited is capped at minTerr + 2.
            int bonusFactor = ( field1 < ( minTerr + 2 ) ? field1 : ( minTerr + 2 ) ) * 350;
            int minScore = 50;

            // By precedence this is minScore + (count + minRating / 2) * 100 + bonusFactor, scaled
            // by partial percent. With count 60, minRating 20, three fields, minTerr 2 and partial
            // 40: (50 + 70 * 100 + 1050) * 40 / 100 = 3240.
            int sc = ( minScore + ( count + ( ( slotsChange[ difficulty * 3 + 2 ] ) / 2 ) ) * 100 + bonusFactor ) * partial / 100;
            income += sc;
        }

        int maxScore = slotsChange[ difficulty * 3 + 1 ];
        if ( income > maxScore )
        {
            // Only a quarter of the excess over the cap is kept: cap 10000 and income 14000 give
            // 11000.
            income = maxScore + ( income - maxScore ) / 4;
        }

        if ( update )
        {
            for ( int c = 0; c < 10; c++ )
            {
                int id;
                if ( ( id = map[ 7 + 0 + c * 2 + slotId * 27 ] ) < 0 )
                {
                    continue;
                }


                // Each rated field nudges costs: 17 entries picked by randomBelow(70) go up by 2,
                // while this field's row and the difficulty column go down by 2. All entries are
                // then held to 1..99.
                for ( int k = 0; k < 17; k++ )
                {
                    costs[ randomBelow( 70 ) ] += 2;
                }


                for ( int m = 0; m < 7; m++ )
                {
                    costs[ id * 7 + m ] -= 2;
                }


                for ( int m = 0; m < 10; m++ )
                {
                    costs[ m * 7 + difficulty ] -= 2;
                }

            }
            for ( int p = 0; p < 10; p++ )
            {
                for ( int d = 0; d < 7; d++ )
                {
                    costs[ p * 7 + d ] = costs[ p * 7 + d ] > 1 ? costs[ p * 7 + d ] : 1;
                    costs[ p * 7 + d ] = costs[ p * 7 + d ] < 99 ? costs[ p * 7 + d ] : 99;
                }
            }
        }
        return income;
    }

    /**
     * -1 in all seven ints marks the slot empty; room -1 fails the room > 0 test in
     * findPendingSlot.
     */
    public static final void clearSlot( int id )
    {
        for ( int p = 0; p < 7; p++ )
        {
            slots[ id * 7 + p ] = -1;
        }

    }

    public static final void resetSession()
    {
        roundScore = 0;
        roundWeight = 0;
        // -1 means no slot or bid is selected.
        slotIndex = -1;
        currentBid = -1;
        gaming = false;
        for ( int m = 0; m < 10; m++ )
        {
            final int c = m;
            clearSlot( c );
        }
    }

    /**
     * Finds the first of records 0..3 whose state is not 8 (finished), or 4 if all are. Records
     * below it move up one index, so an unfinished record is overwritten while finished ones are
     * kept; with all four finished the last record is dropped. Only ints 0..25 are copied and
     * cleared, so int 26 keeps its old value.
     */
    public static final void shiftRecords()
    {
        int num = 4;
        for ( int p = 0; p < 4; p++ )
        {
            final int i = p;
            if ( map[ 2 + i * 27 ] != 8 )
            {
                num = i;
                break;
            }
        }

        for ( int p = num; p > 0; p-- )
        {
            for ( int c = 0; c < 26; c++ )
            {
                final int m = c;
                map[ m + p * 27 ] = map[ m + ( p - 1 ) * 27 ];
            }
        }

        for ( int p = 0; p < 26; p++ )
        {
            map[ p ] = -1;
        }

        map[ 2 + 0 * 27 ] = 9;
    }

    public static final void releaseSelected()
    {
        // Only a processed slot is handed to selectUnit.
        if ( slotIndex >= 0 && processed[ slotIndex ] )
        {
            selectUnit( slots[ slotIndex * 7 + 0 ] );
            refreshSlots();
        }
        stepCount = 0;
        gamerunning = false;
    }

    public static final int rateCard( int id )
    {
        int suditum = slots[ id * 7 + 0 ];
        int score = 0, upscore = 0, unitcount = 0;
        int field = slots[ id * 7 + 6 ];
        for ( int p = 2; p <= 5; p++ )
        {
            int[] upro = getUnitProto( slots[ id * 7 + p ] );
            if ( upro == null ) continue;
            unitcount++;

            int level = GameCanvas.getStat( upro, field );

            int uscore = level;

            uscore += ( upro[ 9 ] >> 20 ) & 127;
            uscore += ( upro[ 10 ] >> 0 ) & 127;
            uscore += ( ( upro[ 10 ] >> 23 ) & 127 ) + 10;
            uscore += ( upro[ 11 ] >> 14 ) & 127;


            score += ( uscore < 1 ? 1 : uscore );
            upscore += 475;
        }
        // Each present unit adds 475 to the denominator. One unit scoring 200 with affinity 30
        // gives ((200 * 100 / 475 + 2) * 2 + 30) / 3 = (88 + 30) / 3 = 39. At least one of slots
        // 2..5 must resolve to a unit, or upscore stays 0 and the division throws
        // ArithmeticException.
        int rate = ( score * 100 / upscore + unitcount * 2 ) * 2 + roomAffinity( field, suditum );
        rate /= 3;

        rate = rate > 100 ? 100 : rate; // cap
        return rate;
    }

    public static final void rateSelected()
    {
        if ( slotIndex < 0 ) return;
        lastRating = rateCard( slotIndex );
        lastWeight = 100;
        roundScore += lastRating;
        roundWeight += lastWeight;
    }

    public static final void applySelected( boolean adds )
    {
        if ( slotIndex < 0 ) return;
        // Room 8 is not reset; its card flag [2] is set instead, which specialIncome counts as
        // owned.
        if ( slots[ slotIndex * 7 + 0 ] != 8 )
        {
            resetMap( slots[ slotIndex * 7 + 0 ] );
        }
        else
        {
            cards[ slots[ slotIndex * 7 + 0 ] ][ 2 ] = 1;
        }
        for ( int p = 2; p <= 5; p++ )
        {
            int[] upro = getUnitProto( slots[ slotIndex * 7 + p ] );
            if ( upro == null ) continue;
            if ( adds )
            { // raise level
                // Bits 14..20 of upro[11] are the field rateCard and cardWeight also read.
                int pos = ( upro[ 11 ] >> 14 ) & 127;
                pos += 2;
                upro[ 11 ] &= ~0x1fc000;
                upro[ 11 ] |= ( ( pos & 0x7f ) << 14 );
                GameCanvas.addToStat( upro, slots[ slotIndex * 7 + 6 ], 1 );
            }
            GameCanvas.processUnit( upro, false );
        }
        // Restarts the 10-call wait in canCollect for the next slot.
        waitTicks = 0;
    }

    public static final int findPendingSlot()
    {
        int id = -1;
        for ( int m = 0; m < 10; m++ )
        {
            final int c = m;
            // Pending means a room above 0, a field set, and no rating yet in record 0. The first
            // processed match wins; otherwise the last unprocessed match, or -1.
            if ( slots[ c * 7 + 0 ] > 0 && slots[ c * 7 + 6 ] >= 0 && map[ 7 + 1 + c * 2 + 0 * 27 ] < 0 ) // unfinished
            {
                id = c;
                if ( processed[ c ] )
                {
                    return c;
                }
            }
        }
        return id;
    }

    public static final void finishRound()
    {
        if ( slotIndex < 0 ) return;
        // Written before findPendingSlot, which treats a slot as done once its rating is stored
        // here.
        map[ 7 + 0 + slotIndex * 2 + 0 * 27 ] = slots[ slotIndex * 7 + 6 ]; // remember field
        map[ 7 + 1 + slotIndex * 2 + 0 * 27 ] = rateCard( slotIndex );

        applySelected( true );
        slotIndex = findPendingSlot();
        if ( slotIndex < 0 )
        { // done with all slots
            // summarize
            roundScore = roundWeight = 0;
            int cnt = 0;
            for ( int p = 0; p < 10; p++ )
            {
                int suditum;
                if ( ( suditum = map[ 7 + 0 + p * 2 + 0 * 27 ] ) < 0 )
                {
                    continue;
                }
                int val = map[ 7 + 1 + p * 2 + 0 * 27 ];
                roundScore += val;
                roundWeight += 100;
                cnt++;
            }
            // Every stored rating carries weight 100, so this is their plain average: ratings 80
            // and 60 give 140 * 100 / 200 = 70.
            roundScore = roundScore * 100 / roundWeight;
            roundWeight = 100;
            map[ 0 + 0 ] = roundScore;
            // State 8 marks the record finished, which shiftRecords then keeps.
            map[ 2 + 0 ] = 8;
            map[ 1 + 0 ] = curMap;
            if ( pendingUpdate )
            {
                applyPending();
                pendingUpdate = false;
            }

            String text = getText( 235 ) + "\n" +
                    getText( 282 ) + ": " + describeItem( curMap ) + "\n" +
                    getText( 267 ) + ": " + roundScore + "%\n";

            // With >= a later round with an equal rating replaces the stored map and count.
            if ( roundScore >= gameOverRate )
            {
                gameOverRate = roundScore;
                gameOverMap = curMap;
                gameOverRateCnt = cnt;
            }

            pushMessage( text );
            showHintOnce( 421 );
            roundsPlayed++;

            resetSession();
            return;
        }
        if ( slotIndex >= 0 && processed[ slotIndex ] )
        {
            releaseSelected();
        }
        else if ( !quietMode )
        {
            queueTimedMessage( getText( 303 ), 3, true );
        }
    }

    public static final void updateRound()
    {
        if ( !gaming )
        {
            return;
        }
        if ( slotIndex < 0 )
        {
            queueTimedMessage( getText( 302 ), 3, false );
            return;
        }

        if ( !processed[ slotIndex ] )
        {
            if ( !quietMode )
            {
                queueTimedMessage( getText( 303 ), 3, false );
            }
            return;
        }

        if ( ( unit_sp_ability[ 15 ] & 0x7fffffff ) == ( int ) 'R' && unit_sp_ability[ 4 ] != 5 )
        {
            queueTimedMessage( replaceFirst( getText( 301 ), "<room>", slotNames[ slots[ slotIndex * 7 + 0 ] ] ), 3, false );
            return;
        }

        if ( gamerunning )
        {
            if ( frameTick % 5 != 0 ) return; // every 5th tick

            // stepCount is read before the increment, so the action is queued on steps 0, 2 and 4,
            // and only when settings[3] is 1.
            if ( ( stepCount & 1 ) == 0 && stepCount < 5 && settings[ 3 ] == 1 )
            {
                queueAction( 7, 0 );
            }

            // The eighth update finishes the round, so units move on seven updates; at one update
            // every 5 ticks that is about 40 ticks.
            if ( ( ++stepCount ) >= 8 )
            {
                finishRound();
                // finishRound clears this only when it moves straight on to a processed slot, so
                // it is cleared here for the other paths.
                gamerunning = false;
                checkTimer();
                return;
            }


            for ( int p = 2; p <= 5; p++ )
            {
                int id = slots[ slotIndex * 7 + p ];
                int[] upro = getUnitProto( id );
                if ( upro == null ) continue;

                spawnWanderer( upro[ 0 ], upro[ 1 ], 0, randomBelow( 4 ) + 10 );
                // reduce morale
                int moral = ( ( upro[ 11 ] >> 0 ) & 127 ) - 4;
                moral = moral < 100 ? moral : 100;
                moral = moral > 0 ? moral : 0;
                upro[ 11 ] &= ~0x7f;
                upro[ 11 ] |= ( ( moral & 0x7f ) << 0 );
            }
        }
        else
        {
            if ( canCollect() )
            {
                gamerunning = true;
                rateSelected();
            }
        }
    }

    /**
     * Empty unit slots are skipped, so no units at all counts as a match. Needs slotIndex >= 0.
     */
    public static boolean allSlotsMatch()
    {
        for ( int p = 2; p <= 5; p++ )
        {
            int id = slots[ slotIndex * 7 + p ];
            int[] upro = getUnitProto( id );
            if ( upro == null ) continue;
            if ( upro[ 21 ] != slots[ slotIndex * 7 + 0 ] )
            {
                return false;
            }
        }
        return true;
    }

    public static final boolean canCollect()
    {
        if ( slotIndex < 0 ) return false;
        // waitTicks counts only while a slot is selected; applySelected resets it, so each slot
        // waits 10 calls before it can collect.
        if ( ++waitTicks < 10 ) return false;

        for ( int p = 2; p <= 5; p++ )
        {
            int id = slots[ slotIndex * 7 + p ];
            int[] upro = getUnitProto( id );
            if ( upro == null ) continue;

            // A unit passes only with state 5 and standing in the slot's room. Empty unit slots
            // are skipped, so a slot with no units passes.
            if ( upro[ 4 ] == 5 && upro[ 21 ] == slots[ slotIndex * 7 + 0 ] )
            {
                continue;
            }
            return false;
        }
        return true;
    }

    public static final int cardWeight( int[] upro )
    {
        // unit_sp_ability weighs nothing; the test compares references.
        if ( upro == unit_sp_ability ) return 0;
        int wep = 100 + ( ( ( upro[ 9 ] >> 20 ) & 127 ) * 10 );
        wep += ( ( upro[ 10 ] >> 0 ) & 127 ) * 10;
        wep += ( ( ( upro[ 11 ] >> ( 0 + 14 ) ) & 127 ) * 15 );
        for ( int p = 0; p < 10; p++ )
        {
            wep += ( GameCanvas.getStat( upro, p ) * 5 );
        }
        return wep;
    }

    public static final int specialIncome()
    {
        int income = 0;
        for ( int a = 0; a < pageCount; a++ )
        {
            if ( cards[ a ][ 2 ] == 0 ) continue;
            switch ( a )
            {
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 8:
                    income += basePrices[ a ] + 5000;
                    break;
            }
        }

        // One percent of the owned prices: card 3 alone gives (20000 + 5000) / 100 = 250.
        income = income * 1 / 100;

        return income;
    }

    public static final int ownedIncome()
    {
        int income = 0;
        for ( int u = 0; u < 25; u++ )
        {
            int[] upro = getUnitProto( listIndex[ u ] );
            if ( upro == null )
            {
                continue; // empty spot
            }
            // Bits 7..22 of upro[10] times 3, truncated per unit: 500 gives 15, while anything
            // below 34 adds nothing.
            int level = ( int ) ( ( upro[ 10 ] >> 7 ) & 0xffff ) * 3;
            income += level / 100 * 1;
        }
        return income;
    }

    public static final int interestDue()
    {
        // Only called when cash is negative, so the result is positive: cash -2000 gives 200,
        // which payIncome adds to the amount passed to deductTime.
        int penalty = -cash * 10 / 100;
        penalty *= 1;
        return penalty;
    }

    public static final void payIncome()
    {
        // Runs every 300 ticks, including tick 0.
        if ( ( frameTick % 300 ) != 0 )
        {
            return;
        }

        int income = 0;
        income += specialIncome();
        income += ownedIncome();

        if ( cash < 0 )
        {
            income += interestDue(); // when negative
        }
        deductTime( income );

        String text;
        // The message appears only once cash is below 50 after the deduction; the lost-game screen
        // needs it below -5000.
        if ( cash < 50 )
        { // last chance
            text = getText( 229 ) + "\n" +
                    getText( 112 ) + ": " + income + "$\n" +
                    getText( 3 ) + ": " + cash + "$";

            queueTimedMessage( text, 0, false );
            if ( cash < -5000 )
            {
                if ( settings[ 3 ] == 1 ) SoundPlayer.playSound( 20 );
                showScreenWithParams( 12, 312, 0, false ); // lost game
                return;
            }
        }
    }

    public final void checkBonus( )
    {
        // Runs at 9150, 18150 and so on; the next check skips tick 150 itself.
        if ( ( frameTick % 9000 ) != 150 ) return;

        if ( frameTick <= 150 ) return;

        if ( gameOverRate >= 1 )
        {
            bonusMark = gameOverRate;

            if ( forceBonus )
            {
                bonusMap = 1;
                forceBonus = false;
            }
            else
            {
                if ( gameOverRate >= 98 && gameOverRateCnt >= 3 )
                {
                    if ( gameOverRate >= 100 )
                    {
                        bonusMap = 1;
                    }
                    else
                    {
                        // A rate of 98 draws randomBelow(3) + 1 and a rate of 99 draws
                        // randomBelow(2) + 1.
                        bonusMap = randomBelow( 100 - ( gameOverRate - 1 ) ) + 1;
                    }
                }
                else
                {
                    // A rate of 60 gives 20 plus randomBelow(10). The floor of 2 leaves 1 to the
                    // forced and high-rate paths only.
                    bonusMap = 50 - gameOverRate / 2 + randomBelow( 10 );
                    bonusMap = bonusMap < 60 ? bonusMap : 60; // max
                    bonusMap = bonusMap > 2 ? bonusMap : 2; // min
                }
            }



            if ( bonusMap == 1 && settings[ 3 ] == 1 )
            {
                SoundPlayer.playSound( 19 );
            }

            showScreenWithParams( 12, 311, 0, false );

        }
    }

    public static final void sub( )
    {
        if ( frameTick < 51 * 100 ) return;

        if ( ( frameTick % 300 ) != 0 ) return;

        // Re-arms findEditableCard for this pass.
        anTimer = -1;

        // Event i runs when randomBelow(odds[i]) returns 0, so several may run in one pass, in
        // index order. Starts at tick 5100, then every 300 ticks.
        for ( int i = 0; i < odds.length; i++ )
        {
            if ( randomBelow( odds[ i ] ) != 0 ) continue;
            applyEvent( i );
        }
    }

    /**
     * Picks at most one unit per sub pass. sub sets anTimer to -1 and the pick leaves it
     * non-negative, so a second call in the same pass returns null. Needs more than one active
     * unit, and pushes the message only when the picked listIndex entry resolves to a unit.
     */
    public static final int[] findEditableCard( String txt )
    {
        int pos = -1;
        int[] upro = null;
        if ( anTimer < 0 && activeCount > 1 )
        {
            while ( anTimer < 0 )
            {
                pos = randomBelow( 24 ) + 1;
                anTimer = pos;
            }

            upro = getUnitProto( listIndex[ anTimer ] );
            if ( upro != null )
            {
                pos = ( upro[ 9 ] >> 1 ) & 4095;
                txt = replaceFirst( txt, "<name>", describeUnit( pos ) );

                pushMessage( txt );
            }
        }
        return upro;
    }

    public static final void applyEvent( int id )
    {
        int target = -1;
        int what = -1;

        int[] upro = null;
        String txt;

        switch ( id )
        {
            case 0:
                {
                    what = randomBelow( 10 );
                    target = randomBelow( 7 );
                    txt = getText( 140 );
                    txt = replaceFirst( txt, "<genre>", getDifficultyName( what ) );
                    txt = replaceFirst( txt, "<dist>", getTypeName( target ) );


                    // Everything rises first, then the chosen entries fall by 20..39, floored at 0
                    // rather than the 1 estimateScore keeps.
                    for ( int a = 0; a < costs.length; a++ )
                    {
                        int delta = 2 + randomBelow( 5 );
                        costs[ a ] = ( costs[ a ] + delta ) > 0 ? costs[ a ] + delta : 0;
                    }

                    for ( int b = 0; b < 7; b++ )
                    {
                        int delta = 20 + randomBelow( 20 );
                        costs[ b * 7 + what ] = costs[ b * 7 + what ] - delta > 0 ? costs[ b * 7 + what ] - delta : 0;
                    }

                    for ( int c = 0; c < 10; c++ )
                    {
                        int delta = 20 + randomBelow( 20 );
                        costs[ target * 7 + c ] = costs[ target * 7 + c ] - delta > 0 ? costs[ target * 7 + c ] - delta : 0;
                    }

                    pushMessage( txt );
                    break;
                }
            case 1:
                {
                    int an = 2;
                    // Fires only while byTimer is positive and card 2 is owned, then clears
                    // byTimer.
                    if ( byTimer > 0 && cards[ an ][ 2 ] != 0 )
                    {
                        txt = getText( 138 );
                        pushMessage( txt );

                        byTimer = 0;
                    }
                    break;
                }
            case 2:
                {
                    if ( ( upro = findEditableCard( getText( 137 ) ) ) != null )
                    {
                        // Sets three 7-bit fields to 100: bits 13..19 of upro[9], the morale bits
                        // 0..6 of upro[11] and bits 23..29 of upro[10]. Case 3 sets the same
                        // fields to 20.
                        int lev = 100;
                        upro[ 9 ] &= ~0x000fe000;
                        upro[ 9 ] |= ( ( lev & 0x7f ) << 13 );

                        int min = 100;
                        upro[ 11 ] &= ~0x7f;
                        upro[ 11 ] |= ( ( min & 0x7f ) << 0 );

                        int max = 100;
                        upro[ 10 ] &= ~0x3f800000;
                        upro[ 10 ] |= ( ( max & 0x7f ) << 23 );

                    }
                    break;
                }
            case 3:
                {
                    if ( ( upro = findEditableCard( getText( 136 ) ) ) != null )
                    {
                        int lev = 20;
                        upro[ 9 ] &= ~0x000fe000;
                        upro[ 9 ] |= ( ( lev & 0x7f ) << 13 );

                        int min = 20;
                        upro[ 11 ] &= ~0x7f;
                        upro[ 11 ] |= ( ( min & 0x7f ) << 0 );

                        int max = 20;
                        upro[ 10 ] &= ~0x3f800000;
                        upro[ 10 ] |= ( ( max & 0x7f ) << 23 );
                    }
                    break;
                }
            case 4:
                {
                    // Mirror of case 0: everything falls by 2..6 with a floor of 0, then the
                    // chosen entries rise by 20..39, capped at 100.
                    for ( int a = 0; a < costs.length; a++ )
                    {
                        int delta = 2 + randomBelow( 5 );
                        costs[ a ] = ( costs[ a ] - delta ) > 0 ? costs[ a ] - delta : 0;
                    }

                    what = randomBelow( 10 );
                    target = randomBelow( 7 );
                    txt = getText( 139 );
                    txt = replaceFirst( txt, "<genre>", getDifficultyName( what ) );
                    txt = replaceFirst( txt, "<dist>", getTypeName( target ) );

                    for ( int b = 0; b < 7; b++ )
                    {
                        int delta = 20 + randomBelow( 20 );
                        costs[ b * 7 + what ] = costs[ b * 7 + what ] + delta < 100 ? costs[ b * 7 + what ] + delta : 100;
                    }

                    for ( int c = 0; c < 10; c++ )
                    {
                        int delta = 20 + randomBelow( 20 );
                        costs[ target * 7 + c ] = costs[ target * 7 + c ] + delta < 100 ? costs[ target * 7 + c ] + delta : 100;
                    }

                    pushMessage( txt );
                    break;
                }
            case 5:
                {
                    boolean empty = false;
                    // true when at least one set is still available
                    for ( int i = 0; i < gemSlots.length; i++ )
                    {
                        empty = !gemSlots[ i ] && !empty ? false : true;
                    }
                    // Returns before the retry loop, which could never end with no set enabled.
                    if ( !empty ) return;

                    target = randomBelow( 10 );
                    while ( !gemSlots[ target ] )
                    {
                        target = randomBelow( 10 );
                    }

                    txt = getText( 141 );
                    txt = replaceFirst( txt, "<set>", String.valueOf( getDifficultyName( target ) ) );

                    pushMessage( txt );

                    gemSlots[ target ] = false; // now disabled
                    break;
                }
        }
    }
}
