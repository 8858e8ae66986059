package tests.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.vo.UserTeamVO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import parcel.ParcelUtils;

/**
 * Screens hand binders, teams and folders to each other as VOs wrapped by ParcelUtils: the ids
 * must survive the trip through a Bundle, alone or in a list.
 */
@RunWith(RobolectricTestRunner.class)
public class ParcelRulesTest {

    private static <T extends Parcelable> T throughParcel(T p, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        try {
            p.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            return creator.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }

    @Test
    public void binderIdsSurviveABundle() {
        UserBinderVO vo = new UserBinderVO("board-1", "item-7");
        Bundle args = new Bundle();
        args.putParcelable("UserBinderVO", ParcelUtils.wrap(vo));

        Parcel parcel = Parcel.obtain();
        args.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Bundle read = Bundle.CREATOR.createFromParcel(parcel);
        read.setClassLoader(getClass().getClassLoader());
        parcel.recycle();

        UserBinderVO back = ParcelUtils.unwrap(read.getParcelable("UserBinderVO"));
        assertNotSame(vo, back);
        assertEquals("board-1", back.getObjectId());
        assertEquals("item-7", back.getItemId());
    }

    @Test
    public void listOfVosComesBackInOrder() {
        UserTeamVO team = new UserTeamVO();
        team.setObjectId("user-1");
        team.setItemId("team-9");
        List<UserTeamVO> list = new ArrayList<>();
        list.add(team);
        list.add(team);

        Parcelable wrapped = ParcelUtils.wrap(list);
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(wrapped, 0);
        parcel.setDataPosition(0);
        Parcelable read = parcel.readParcelable(getClass().getClassLoader());
        parcel.recycle();

        List<UserTeamVO> back = ParcelUtils.unwrap(read);
        assertEquals(2, back.size());
        assertEquals("team-9", back.get(0).getItemId());
        assertEquals(back.get(0), back.get(1));
    }

    @Test
    public void signFileFlagTravelsWithTheFile() {
        BinderFileVO vo = new BinderFileVO();
        vo.setObjectId("board-2");
        vo.setItemId("file-3");
        vo.setSignFile(true);
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(ParcelUtils.wrap(vo), 0);
        parcel.setDataPosition(0);
        Parcelable read = parcel.readParcelable(getClass().getClassLoader());
        parcel.recycle();

        BinderFileVO back = ParcelUtils.unwrap(read);
        assertEquals(true, back.isSignFile());
        assertEquals("file-3", back.toSignatureFile().getId());
        assertEquals("board-2", back.toSignatureFile().getObjectId());
    }
}
