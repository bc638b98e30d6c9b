var s = { submodule_dct: {}, menu: ["tetro"] };
