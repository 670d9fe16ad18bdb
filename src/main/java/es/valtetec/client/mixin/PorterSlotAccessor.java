/*
 * Lets mixin code overwrite a slot's field_7873 and field_7872, which @Mutable permits even on
 * final fields; valtetec$placeSlots uses these setters to move or hide slots.
 */
package es.valtetec.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1735;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

@Environment(EnvType.CLIENT)
@Mixin(class_1735.class)
public interface PorterSlotAccessor {
  @Accessor("field_7873")
  @Mutable
  void valtetec$setX(int x);

  @Accessor("field_7872")
  @Mutable
  void valtetec$setY(int y);
}
