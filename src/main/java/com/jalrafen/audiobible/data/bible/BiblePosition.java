/*
 * Holds a mutable book, chapter and verse coordinate, with all three at -1 until set, and gives it
 * an order, a dotted text form that fromDotString reads back, and Parcelable support. toFormalName
 * looks the book up in the current bible through the Library manager and shows chapter and verse
 * one-based. writeToParcel and CREATOR must keep the same book, chapter, verse field order.
 */
package com.jalrafen.audiobible.data.bible;

import android.os.Parcel;
import android.os.Parcelable;

import com.jalrafen.audiobible.manager.Managers;

import java.util.Locale;

public class BiblePosition implements Parcelable {

    public BiblePosition()
    {

    }

    public BiblePosition(int book, int chapter, int verse)
    {
        this.book = book;
        this.chapter = chapter;
        this.verse = verse;
    }

    /**
     * True only when all three fields are -1, as left by the no-argument constructor or by
     * fromDotString on bad input; a position with only some fields set is not empty.
     */
    public boolean isEmpty()
    {
        return this.book == -1 && this.chapter == -1 && this.verse == -1;
    }

    public BiblePosition copy()
    {
        return new BiblePosition(this.book, this.chapter, this.verse);
    }

    /**
     * Derived from equals and after, so any position that is neither equal nor later counts as
     * earlier.
     */
    public boolean before(BiblePosition position)
    {
        return !this.equals(position) && !after(position);
    }

    /**
     * Compares in book, then chapter, then verse order; for example 1.2.0 is after 1.1.30 because
     * chapter 2 beats chapter 1 before verses are looked at.
     */
    public boolean after(BiblePosition position)
    {
        if (this.book > position.book)
        {
            return true;
        }
        else if (this.book == position.book)
        {
            if (this.chapter > position.chapter)
            {
                return true;
            }
            else if (this.chapter == position.chapter)
            {
                return this.verse > position.verse;
            }
        }

        return false;
    }

    public boolean inSameChapter(BiblePosition position)
    {
        return this.book == position.book && this.chapter == position.chapter;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj instanceof BiblePosition)
        {
            final BiblePosition position = (BiblePosition)obj;
            return this.book == position.book && this.chapter == position.chapter && this.verse == position.verse;
        }

        return false;
    }

    public String toString()
    {
        return "BOOK: " + this.book + " CHAPTER: " + this.chapter + " VERSE: " + this.verse;
    }

    public String toFormalName()
    {
        Book b = Managers.get(Library.class).getCurrentBible().getBook(this);
        if (b != null)
        {
            // Fields are zero-based, so chapter 2, verse 4 is shown as "Name 3:5".
            return String.format(Locale.US, "%s %d:%d", b.getName(), this.chapter+1, this.verse+1);
        }

        // Returns an empty string when the current bible gives no book for this position.
        return "";
    }

    public String toDotString()
    {
        // Book 1, chapter 2, verse 3 becomes "1.2.3", the form fromDotString parses.
        return String.format(Locale.US, "%d.%d.%d", this.book, this.chapter, this.verse);
    }

    /**
     * Null input, a count of parts other than three, or a part that is not a number leaves fields
     * at -1; a failure partway, as in "4.x.2", keeps the book already parsed (4) and leaves
     * chapter and verse at -1.
     */
    public static BiblePosition fromDotString(String value)
    {
        BiblePosition position = new BiblePosition();

        if (value != null)
        {
            try
            {
                // The dot is escaped because split takes a regular expression.
                final String[] parts = value.split("\\.");
                if (parts.length == 3)
                {
                    position.book = Integer.parseInt(parts[0]);
                    position.chapter = Integer.parseInt(parts[1]);
                    position.verse = Integer.parseInt(parts[2]);
                }
            }
            catch (Exception ignored) {}
        }

        return position;
    }

    public int book = -1;
    public int chapter = -1;
    public int verse = -1;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.book);
        dest.writeInt(this.chapter);
        dest.writeInt(this.verse);
    }

    public static final Parcelable.Creator<BiblePosition> CREATOR = new Parcelable.Creator<BiblePosition>() {
        public BiblePosition createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the three reads match the book, chapter,
            // verse order of writeToParcel.
            return new BiblePosition(in.readInt(), in.readInt(), in.readInt());
        }

        public BiblePosition[] newArray(int size) {
            return new BiblePosition[size];
        }
    };
}
