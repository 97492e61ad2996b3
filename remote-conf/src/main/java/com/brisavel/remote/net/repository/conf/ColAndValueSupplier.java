/*
 * Pairs a column getter with a value; the varargs lookups and deletes turn each pair with both
 * parts set into an equality condition.
 */
package com.brisavel.remote.net.repository.conf;

import com.baomidou.mybatisplus.core.toolkit.support.SFunction;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class ColAndValueSupplier<T ,C>{
    private SFunction<T, String> col;
    private C value;

}
