/*
 * Checks the column-info definitions that the Spring-managed ExcelXMLLoader read at startup. It
 * covers one SheetInfo per file and language, labels resolved per language, header rows with their
 * spans, and column order, types and masks. A second test builds its own loader for a bare
 * language locale and loads it by calling afterPropertiesSet itself.
 */
package com.samsung.excel;

import static org.assertj.core.api.Assertions.assertThat;

import com.samsung.excel.helpers.ExcelXMLLoader;
import com.samsung.excel.sheet.SheetHeaderColumn;
import com.samsung.excel.sheet.SheetInfo;
import com.samsung.excel.sheet.column.ColumnInfo;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.MessageSource;

@SpringBootTest
class ExcelXMLLoaderTest {

    @Autowired
    private ExcelXMLLoader excelXMLLoader;

    @Test
    void loadsEachDefinitionOncePerLanguage() {
        Map<String, SheetInfo> sheetInfos = excelXMLLoader.getSheetInfos();
        // Keys carry only the language, so the locales ko_KR and en_US appear as ko and en.
        assertThat(sheetInfos).containsKeys("externalUser_ko", "externalUser_en", "largeExcelupload_ko", "largeExcelupload_en");

        SheetInfo ko = sheetInfos.get("externalUser_ko");
        SheetInfo en = sheetInfos.get("externalUser_en");
        assertThat(ko.getTitle()).isEqualTo("외부 사용자 목록");
        assertThat(en.getTitle()).isEqualTo("External users");
        assertThat(ko.getCommentList().get(0).getCommentLabel()).isEqualTo("외부 사용자 관리 화면에서 내려받은 목록입니다.");
        // The comment font colour keeps the index given in the definition.
        assertThat(ko.getCommentList().get(0).getCommentFontColor()).isEqualTo((short) 12);

        // Two header rows: the first holds User ID spanning two rows and User information spanning
        // two columns, and the second holds the two columns under it.
        assertThat(en.getHeaderList()).hasSize(2);
        SheetHeaderColumn id = en.getHeaderList().get(0).get(0);
        SheetHeaderColumn info = en.getHeaderList().get(0).get(1);
        assertThat(id.getHeaderLabel()).isEqualTo("User ID");
        assertThat(id.getRowspan()).isEqualTo(2);
        assertThat(info.getHeaderLabel()).isEqualTo("User information");
        assertThat(info.getColspan()).isEqualTo(2);
        assertThat(en.getHeaderList().get(1)).extracting(SheetHeaderColumn::getHeaderLabel).containsExactly("Name", "Email");
        // The same header row in Korean shows that labels are resolved through the MessageSource
        // per locale.
        assertThat(ko.getHeaderList().get(1)).extracting(SheetHeaderColumn::getHeaderLabel).containsExactly("이름", "이메일");

        // All eight fields of the row object, in definition order.
        assertThat(en.getColumnInfoList()).extracting(ColumnInfo::getFieldName)
                .containsExactly("userId", "userName", "email", "loginCount", "joinDate", "deleted", "activeFlag", "externalUser");
        ColumnInfo joinDate = en.getColumnInfoList().get(4);
        assertThat(joinDate.getColumnType()).isEqualTo("Date");
        assertThat(joinDate.getMask()).isEqualTo("yyyy-MM-dd");
        assertThat(en.getColumnInfoList().get(3).getColumnType()).isEqualTo("Integer");

        // a label with no message keeps its raw text
        assertThat(sheetInfos.get("externalUserNumbered_ko").getHeaderList().get(0).get(0).getHeaderLabel()).isEqualTo("No.");
    }

    @Test
    void readsLanguageWithoutCountry(@Autowired MessageSource messageSource) throws Exception {
        // Uses a single file pattern and the locale ko with no country. afterPropertiesSet must be
        // called by hand, since this loader is not a managed bean.
        ExcelXMLLoader loader = new ExcelXMLLoader(messageSource, "classpath*:excel-info/externalUser.xml", new String[] {"ko"});
        loader.afterPropertiesSet();
        assertThat(loader.getSheetInfos().get("externalUser_ko").getTitle()).isEqualTo("외부 사용자 목록");
    }
}
